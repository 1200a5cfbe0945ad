package com.welvitro.util;

import com.welvitro.annotations.ThreadSafe;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Allows dynamically casting object to an interface, based on matching available class's methods
 * 
 * Example:
 * <pre>
 * DuckType&lt;MethodInterface&gt; cast = DuckType.create( MethodInterface.class );
 * Object obj = new ClassWithMatchingMethods();
 * if( cast.isInstance( obj ))
 * {
 *    // will run if ClassWithMatchingMethods implements all the MethodInterface methods
 *    cast.cast( obj ).someMethodFromMethodInterface();
 * }
 * </pre>
 * 
 * @param <DUCK> Interface to cast to
 */
@ThreadSafe
public class DuckType<DUCK> 
{
	private static final Log LOG = LogFactory.getLog( DuckType.class );
	private final Class<DUCK> duckClass;
	private final Class<?>[] duckArray;
	/**
	 * Maps each inspected class to its resolved duck-to-target methods, including methods found on
	 * superclasses or interfaces.
	 */
	private final Map<Class<?>,Map<Method,Method>> classMethodCache = new ConcurrentHashMap<Class<?>, Map<Method,Method>>();
	
	private class DuckInvocationHandler implements InvocationHandler 
	{
		private final Object object;
		
		public DuckInvocationHandler(Object object) 
		{
			this.object = object;
		}

		@Override
		public Object invoke( Object duckProxy, Method duckMethod, Object[] args ) throws Throwable
		{
			// Lookup uses the wrapped object's runtime class on every call. Target exceptions
			// arrive wrapped in InvocationTargetException, which the proxy rethrows as
			// UndeclaredThrowableException unless the duck method declares it.
			return findMatchingMethod( duckMethod, object.getClass() ).invoke( object, args );
		}
	}
	
	/**
	 * Constructs new instance for given duck interface.
	 * @param duckClass Interface class
	 */
	public DuckType( Class<DUCK> duckClass )
	{
		// Proxy.newProxyInstance accepts only interfaces.
		if( !duckClass.isInterface() )
			throw new IllegalArgumentException( "Duck class must be an interface");
		
		this.duckClass = duckClass;
		this.duckArray = new Class<?>[] { duckClass };
	}
	
	/**
	 * Checks whether given object looks like an instance of duck interface.
	 * @param object
	 * @return true, if given object implements all the methods declared in duck interface.
	 */
	public boolean isInstance( Object object )
	{
		if( object == null )
			return false;
		
		return isAssignableFrom( object.getClass() );
	}
	
	/**
	 * Checks whether given class looks like an implementation of duck interface.
	 * @param objectClass
	 * @return true, if given class implements all the methods declared in duck interface.
	 */
	public boolean isAssignableFrom( Class<?> objectClass )
	{
		// getMethods() includes methods inherited from super-interfaces. An interface with no
		// methods matches every class.
		for( Method duckMethod : duckClass.getMethods() )
		{
			try
			{
				findMatchingMethod( duckMethod, objectClass );
			}
			catch( DuckNoSuchMethodException e )
			{
				LOG.debug( e );
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Casts the object to the duck interface.
	 * @param object
	 * @return null if object is null, otherwise a dynamic proxy implementing the duck interface
	 * that forwards calls to the matching methods of the object.
	 */
	@SuppressWarnings("unchecked")
	public DUCK cast( Object object )
	{
		if( object == null )
			return null;
		
		// No isInstance check is made here. A missing method fails only when that method is called
		// through the proxy.
		return (DUCK)Proxy.newProxyInstance( duckClass.getClassLoader(), duckArray, new DuckInvocationHandler( object ) );	
	}
	
	Method findMatchingMethod( Method duckMethod, Class<?> objectClass ) throws DuckNoSuchMethodException
	{
		if( !classMethodCache.containsKey( objectClass ))
		{
			classMethodCache.put( objectClass, new ConcurrentHashMap<Method, Method>() );
		}

		Map<Method, Method> methodCache = classMethodCache.get( objectClass );
		
		if( methodCache.containsKey( duckMethod ))
		{
			return methodCache.get( duckMethod );
		}
		
		Method objectMethod = null;
		try
		{
			// Lookup needs the exact name and exact parameter types. Return types are not
			// compared, and no widening or boxing is applied.
			objectMethod = objectClass.getDeclaredMethod( duckMethod.getName(), duckMethod.getParameterTypes() );

			// the declared method may be non-public
			if( !objectMethod.isAccessible() )
			{
				// Non-public methods are made accessible so that Method.invoke can call them.
				objectMethod.setAccessible( true );
			}
		}
		catch( NoSuchMethodException e )
		{
			// check superclass
			if( !objectClass.isInterface() )
			{
				// The superclass chain is searched before interfaces, so a class implementation
				// wins over one found through an interface.
				Class<?> superClass = objectClass.getSuperclass();
				if( superClass != null )
				{
					try
					{
						objectMethod = findMatchingMethod( duckMethod, superClass );
					}
					catch( DuckNoSuchMethodException e1 )
					{
						// do nothing here
					}
				}
			}
			
			// check interfaces
			if( objectMethod == null )
			{
				for( Class<?> interfaceClass : objectClass.getInterfaces() )
				{
					try
					{
						objectMethod = findMatchingMethod( duckMethod, interfaceClass );
						// The first interface that resolves the method wins.
						break;
					}
					catch( DuckNoSuchMethodException e1 )
					{
						// do nothing here
					}
				}
			}
			
			if( objectMethod == null )
			{
				// objectClass does not have given method
				throw new DuckNoSuchMethodException( "Class " + objectClass + " does not look like a duck (" + duckClass + 
						") because it does not have method " + duckMethod.getName() + 
						" with params " + Arrays.asList( duckMethod.getParameterTypes() ), e );
			}
		}
		
		// The result is cached under objectClass even when it was found on an ancestor.
		methodCache.put( duckMethod, objectMethod );
		
		return objectMethod;
	}
	
	/**
	 * Creates a new DuckType instance for given class.
	 * @param duckClass
	 * @return DuckType
	 */
	public static <DUCK> DuckType<DUCK> create( Class<DUCK> duckClass )
	{
		return new DuckType<DUCK>( duckClass );
	}
	
	static class DuckNoSuchMethodException extends NoSuchMethodException
	{
		private static final long serialVersionUID = -1943995711121254723L;

		public DuckNoSuchMethodException( String message, NoSuchMethodException cause )
		{
			super( message );
			
			if( cause != null )
			{
				// NoSuchMethodException has no cause-taking constructor, so the cause is attached
				// here.
				initCause( cause );
			}
		}
	}
}
