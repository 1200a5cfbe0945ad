/*
 * Wraps an object in a dynamic proxy for one interface. Each call through the proxy is logged at
 * debug level before and after it runs, and anything it throws is logged at warn level. wrapOnce
 * builds the proxy, and the handler renders each call with buildInvocationLogString. That string
 * joins a generic return-type text from buildTypeLogString, the implementation's simple class
 * name, the method name and the argument values.
 */
package com.welvitro.logging;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.welvitro.util.Strings;

import java.lang.reflect.GenericArrayType;
import java.lang.reflect.GenericDeclaration;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.Arrays;
import java.util.Map;

import javax.annotation.Nonnull;

import org.apache.commons.logging.Log;

/**
 * Wraps objects in a proxy that logs every call made through a given interface.
 */
public enum InterfaceLogger {
   /**
    * No constants, so the enum can never be instantiated and only holds static helpers.
    */
   ;

   @SuppressWarnings( { "unchecked" })
   public static <T> T wrapOnce(T impl, Log log, Class<T> objectInterface) {
      // The interface check runs before the null check, so passing a class throws even when impl
      // is null.
      if( !objectInterface.isInterface() ) {
         throw new IllegalArgumentException("'objectInterface' must be an interface");
      }

      if( impl == null ) {
         return null;
      }
      // An object already proxied by this handler is returned as-is, whatever interface its proxy
      // implements, so wrapping twice never logs each call twice.
      if( Proxy.isProxyClass(impl.getClass()) && Proxy.getInvocationHandler(impl) instanceof LoggingInvocationHandler) {
         return impl;
      }
      // The proxy implements only objectInterface, so it can be cast to T but not to the
      // implementation's other types.
      return (T) Proxy.newProxyInstance(impl.getClass().getClassLoader(), new Class[] { objectInterface }, new LoggingInvocationHandler(impl, log));
   }


   /**
    * Renders a return type, prefixed by declarations of the method-level type variables it
    * mentions. Example: for <T extends Comparable<T>> List<T> m(), the type part is List<T> and
    * typeVars ends as {T=T extends Comparable<T>}, giving <T extends Comparable<T>> List<T>.
    */
   static String buildReturnTypeLogString(Type returnType) {
      // Keeps declarations in first-seen order, keyed by variable name.
      Map<String, String> typeVars = Maps.newLinkedHashMap();
      String typeString = buildTypeLogString(typeVars, returnType);

      if( typeVars.isEmpty() ) {
         return typeString;
      }

      StringBuilder builder = new StringBuilder();
      builder.append('<');
      Joiner.on(',').appendTo(builder, typeVars.values());
      builder.append("> ");
      builder.append(typeString);
      return builder.toString();
   }

   /**
    * Recursively renders a Type and records in typeVars each method type variable it meets.
    */
   private static String buildTypeLogString(final Map<String, String> typeVars, Type type) {
      if( type instanceof Class ) {
         Class<?> clazz = (Class<?>) type;
         // Primitives print by name (int), other classes by simple name, such as String or
         // String[].
         if( clazz.isPrimitive() ) {
            return clazz.getName();
         }

         return clazz.getSimpleName();
      }

      if( type instanceof ParameterizedType ) {
         ParameterizedType pType = (ParameterizedType) type;
         StringBuilder builder = new StringBuilder(buildTypeLogString(typeVars, pType.getRawType()));
         Type[] typeArgs = pType.getActualTypeArguments();
         if( typeArgs.length > 0 ) {
            builder.append('<');
            Joiner.on(',').appendTo(builder, Iterables.transform(Arrays.asList(typeArgs), new Function<Type, String>() {
               @Override
               public String apply(@Nonnull Type typeArg) {
                  return buildTypeLogString(typeVars, typeArg);
               }
            }));
            builder.append('>');
         }
         return builder.toString();
      }

      if( type instanceof WildcardType ) {
         WildcardType wildcard = (WildcardType) type;

         StringBuilder builder = new StringBuilder("?");

         Type[] upperBounds = wildcard.getUpperBounds();
         // An upper bound of exactly Object is implicit, so ? extends Object prints as ?. Likewise
         // ? super String has upper bound Object and prints as ? super String.
         if( upperBounds.length != 1 || !Object.class.equals(upperBounds[0]) ) {
            builder.append(" extends ");
            Joiner.on(" & ").appendTo(builder, Iterables.transform(Arrays.asList(upperBounds), new Function<Type, String>() {
               @Override
               public String apply(@Nonnull Type upperBound) {
                  return buildTypeLogString(typeVars, upperBound);
               }
            }));
         }

         Type[] lowerBounds = wildcard.getLowerBounds();
         if( lowerBounds.length > 0 ) {
            builder.append(" super ");
            Joiner.on(" & ").appendTo(builder, Iterables.transform(Arrays.asList(lowerBounds), new Function<Type, String>() {
               @Override
               public String apply(@Nonnull Type lowerBound) {
                  return buildTypeLogString(typeVars, lowerBound);
               }
            }));
         }

         return builder.toString();
      }

      if( type instanceof TypeVariable ) {
         TypeVariable<?> typeVar = (TypeVariable<?>) type;
         GenericDeclaration genericDecl = typeVar.getGenericDeclaration();
         // only method-level type variables are declared in front of the return type
         if( !typeVars.containsKey(typeVar.getName()) && !(genericDecl instanceof Class) ) {
            StringBuilder builder = new StringBuilder(typeVar.getName());
            // The placeholder is stored before the bounds are rendered. A self-referencing bound
            // such as Comparable<T> then finds T present and returns just T instead of recursing
            // forever.
            typeVars.put(typeVar.getName(), typeVar.getName());

            Type[] upperBounds = typeVar.getBounds();
            if( upperBounds.length != 1 || !Object.class.equals(upperBounds[0]) ) {
               builder.append(" extends ");
               Joiner.on(" & ").appendTo(builder, Iterables.transform(Arrays.asList(upperBounds), new Function<Type, String>() {
                  @Override
                  public String apply(@Nonnull Type upperBound) {
                     return buildTypeLogString(typeVars, upperBound);
                  }
               }));
            }

            typeVars.put(typeVar.getName(), builder.toString());
         }

         // Every occurrence prints just the name; bounds go only into typeVars.
         return typeVar.getName();
      }

      if( type instanceof GenericArrayType ) {
         GenericArrayType gaType = (GenericArrayType) type;

         // Example: T[] renders as T[], and List<String>[] as List<String>[].
         return buildTypeLogString(typeVars, gaType.getGenericComponentType()) + "[]";
      }

      return type.toString();
   }


   /**
    * Produces text such as void FooImpl.run(...), using the implementation's class name rather
    * than the interface's, with each argument rendered by Strings.getDebugString.
    */
   public static String buildInvocationLogString(Object instance, Method method, Object[] args) {
      StringBuilder sigBuilder = new StringBuilder(buildReturnTypeLogString(method.getGenericReturnType())).append(' ').append(instance
            .getClass().getSimpleName()).append('.').append(method.getName()).append('(');
      // Proxies pass null args for no-argument methods, which yields empty parentheses.
      if( args != null ) {
         Joiner.on(", ").appendTo(sigBuilder, Iterables.transform(Arrays.asList(args), new Function<Object, String>() {
            @Override
            public String apply(Object arg) {
               return Strings.getDebugString(arg);
            }
         }));
      }
      sigBuilder.append(')');

      return sigBuilder.toString();
   }

   /**
    * Forwards every proxied call, including equals, hashCode and toString, to the wrapped instance
    * and logs around it.
    */
   private static class LoggingInvocationHandler implements InvocationHandler {
      private final Object instance;
      private final Log log;

      public LoggingInvocationHandler(Object instance, Log log) {
         this.instance = instance;
         this.log = log;
      }

      @Override
      public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
         final String sig = buildInvocationLogString(instance, method, args);

         log.debug("Calling " + sig);
         Object returnValue;
         try {
            try {
               // method is the interface method, so invoking it on instance dispatches to the
               // implementation.
               returnValue = method.invoke(instance, args);
            } catch (InvocationTargetException e) {
               // Unwraps the reflective wrapper so callers and the warn log see the
               // implementation's own exception. The outer catch also logs reflection failures
               // such as IllegalAccessException.
               throw e.getTargetException();
            }
         } catch (Throwable e) {
            log.warn(sig + " threw", e);
            throw e;
         }

         // getReturnType is the erased type, so only true void methods log "returned normally".
         if( !void.class.equals(method.getReturnType()) ) {
            log.debug(sig + " returned " + Strings.getDebugString(returnValue));
         } else {
            log.debug(sig + " returned normally");
         }

         return returnValue;
      }
   }
}
