package com.welvitro.ccollab.rpc;

import com.google.gwt.user.client.rpc.IncompatibleRemoteServiceException;
import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RpcToken;
import com.google.gwt.user.client.rpc.SerializationException;
import com.google.gwt.user.server.rpc.RPCRequest;
import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.google.gwt.user.server.rpc.SerializationPolicy;
import com.google.gwt.user.server.rpc.SerializationPolicyProvider;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * Decodes a GWT RPC call sent as a GET request. The interface name comes from the
 * X-SmartBear-ServiceInterfaceName header, the method name from parameter m, and the arguments
 * from repeated p parameters in order. Only primitive, String and enum parameters are supported.
 */
public final class GwtRpcGetDecoder
{

  /**
   * A cache of the interface names known to be implemented by each service class.
   */
  private static Map<Class<?>, Set<String>> serviceToImplementedInterfacesMap = new HashMap<Class<?>, Set<String>>();

  /**
   * Decodes the request data and returns an object describing the RPC call.
   * 
   * @param request the HTTP request carrying the call
   * @return a decoded RPC request
   * @throws com.google.gwt.user.client.rpc.IncompatibleRemoteServiceException
   *           if the request is malformed
   */
  public static RPCRequest decodeRequest(HttpServletRequest request)
  {
    return decodeRequest(request, null);
  }

  /**
   * Decodes the request data and returns an object describing the RPC call.
   * 
   * @param request the HTTP request carrying the call
   * @param type the type of remote service implementation; if not null, the
   *          requested interface must be implemented by it
   * @return a decoded RPC request
   * @throws com.google.gwt.user.client.rpc.IncompatibleRemoteServiceException
   *           if the request is malformed
   */
  public static RPCRequest decodeRequest(HttpServletRequest request, Class<?> type)
  {
    return decodeRequest(request, type, null);
  }

  /**
   * Decodes the request data and returns an object describing the RPC call.
   * 
   * @param request the HTTP request carrying the call
   * @param type the type of remote service implementation; if not null, the
   *          requested interface must be implemented by it
   * @param serializationPolicyProvider an optional provider object which
   *          supplies {@link SerializationPolicy} instances for the module
   *          named in the request
   * @return a decoded RPC request
   * @throws com.google.gwt.user.client.rpc.IncompatibleRemoteServiceException
   *           if the request is malformed
   */
  public static RPCRequest decodeRequest(HttpServletRequest request, Class<?> type,
      SerializationPolicyProvider serializationPolicyProvider)
  {
    // The interface name is resolved through the context class loader of the calling thread.
    ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
    try
    {
      // No RPC token is read from the request, so the token is always null.
      RpcToken rpcToken = null;

      // Read the requested service interface name.
      String interfaceName = request.getHeader("X-SmartBear-ServiceInterfaceName");
      // The check compares names only, so a name that the service does not implement is rejected
      // before any class is loaded for it. When type is null the check is skipped.
      if (type != null && !implementsInterface(type, interfaceName))
      {
        throw new IncompatibleRemoteServiceException(
            "Blocked attempt to access interface '" + interfaceName + "', which is not implemented by '"
                + printTypeName(type) + "'; this is either misconfiguration or a hack attempt");
      }
      SerializationPolicy serializationPolicy = null;
      if (serializationPolicyProvider != null)
      {
        serializationPolicy = serializationPolicyProvider.getSerializationPolicy(request
            .getHeader("X-GWT-Module-Base"), request.getHeader("X-SmartBear-GwtSerializationPolicyStrongName"));
      }

      // Load the interface class.
      Class<?> serviceIntf;
      try
      {
        // Passing false means no static initializer runs for a class named by the request.
        serviceIntf = Class.forName(interfaceName, false, classLoader);

        // Since serviceIntf was loaded by name from the incoming
        // request, make sure it is a RemoteService interface
        //
        if (!RemoteService.class.isAssignableFrom(serviceIntf))
        {
          throw new IncompatibleRemoteServiceException("Blocked attempt to access interface '"
              + printTypeName(serviceIntf)
              + "', which doesn't extend RemoteService; this is either misconfiguration or a hack attempt");
        }
      }
      catch (ClassNotFoundException e)
      {
        throw new IncompatibleRemoteServiceException("Could not locate requested interface '" + interfaceName
            + "' in default classloader", e);
      }

      String serviceMethodName = request.getParameter("m");

      try
      {
        // Find the requested method by name only; the first public method
        // of the interface with that name is used.

        Method method = null;
        // Overloads cannot be told apart. The first match in getMethods wins, and the JDK does not
        // specify that order.
        Method[] methods = serviceIntf.getMethods();
        for (Method aMethod : methods)
        {
          if (aMethod.getName().equals(serviceMethodName))
          {
            method = aMethod;
            break;
          }
        }
        if (method == null)
          throw new NoSuchMethodException();

        Class<?>[] parameterTypes = method.getParameterTypes();

        // Read the parameter values.
        String[] parameterValueStrings = request.getParameterValues("p");

        // Deserialize the parameter values.
        Object[] parameterValues = new Object[parameterTypes.length];
        for (int i = 0; i < parameterValues.length; ++i)
        {
          parameterValues[i] = deserializeValue(parameterTypes[i], parameterValueStrings[i]);
        }

        // Create and return the appropriate request instance.
        //
        return new RPCRequest(method, parameterValues, rpcToken, serializationPolicy, 0);
      }
      catch (NoSuchMethodException e)
      {
        throw new IncompatibleRemoteServiceException(formatMethodNotFoundErrorMessage(serviceIntf, serviceMethodName));
      }
    }
    catch (SerializationException ex)
    {
      // Decoding failures surface as IncompatibleRemoteServiceException, the same type used for an
      // unknown interface or method.
      throw new IncompatibleRemoteServiceException(ex.getMessage(), ex);
    }
  }

  /**
   * Rehydrate a value of the requested type based on its on-the-wire string
   * form.
   * 
   * @param paramType the desired type
   * @param paramStringValue the on-the-wire representation of the value
   * @return an object representing the value which can be transmitted as a Java
   *         reflection parameter
   * @throws SerializationException if the string representation cannot be
   *           decoded to the requested type
   */
  static Object deserializeValue(Class<?> paramType, String paramStringValue) throws SerializationException
  {
    // Primitives use the standard parsers, so malformed numbers throw NumberFormatException rather
    // than SerializationException. Any boolean text other than "true", in any case, becomes false.
    // A char takes only the first character, so "xyz" gives 'x'.
    if (boolean.class.equals(paramType))
    {
      return Boolean.parseBoolean(paramStringValue);
    }
    else
      if (byte.class.equals(paramType))
      {
        return Byte.parseByte(paramStringValue);
      }
      else
        if (char.class.equals(paramType))
        {
          return new Character(paramStringValue.charAt(0));
        }
        else
          if (double.class.equals(paramType))
          {
            return Double.parseDouble(paramStringValue);
          }
          else
            if (float.class.equals(paramType))
            {
              return Float.parseFloat(paramStringValue);
            }
            else
              if (int.class.equals(paramType))
              {
                return Integer.parseInt(paramStringValue);
              }
              else
                if (long.class.equals(paramType))
                {
                  return Long.parseLong(paramStringValue);
                }
                else
                  if (short.class.equals(paramType))
                  {
                    return Short.parseShort(paramStringValue);
                  }
                  else
                    if (String.class.equals(paramType) || paramType.isEnum())
                    {
                      // For strings and enums, "n" means null. Any other value must start with
                      // "o", which is stripped: "oabc" gives "abc" and "o" gives "". Enums are
                      // looked up by constant name, so "oRED" gives RED.
                      if ("n".equals(paramStringValue))
                      {
                        // "n" stands for null
                        return null;
                      }
                      else
                        if (!paramStringValue.startsWith("o"))
                        {
                          throw new SerializationException("Parameter '" + paramStringValue + "' didn't start with " + 'o');
                        }
                      paramStringValue = paramStringValue.substring(1);
                      if (String.class.equals(paramType))
                      {
                        return paramStringValue;
                      }
                      else
                      {
                        try
                        {
                          @SuppressWarnings("unchecked")
                          Enum enumValue = Enum.valueOf((Class<Enum>) paramType, paramStringValue);
                          return enumValue;
                        }
                        catch (IllegalArgumentException e)
                        {
                          throw new SerializationException("No value of '" + paramType.getName() + "' named '"
                              + paramStringValue + "'");
                        }
                      }
                    }
                    else
                    {
                      // Boxed types, arrays and other objects are all rejected.
                      throw new SerializationException("Don't support deserializing parameter of type " + paramType
                          + " - only primitive types and String are supported");
                    }
  }

  /**
   * Argument types are not known here, so they print as "...".
   */
  private static String formatMethodNotFoundErrorMessage(Class<?> serviceIntf, String serviceMethodName)
  {
    StringBuffer sb = new StringBuffer();
    sb.append("Could not locate requested method '");
    sb.append(serviceMethodName);
    sb.append('(');
    sb.append("...");
    sb.append(")'");
    sb.append(" in interface '");
    sb.append(printTypeName(serviceIntf));
    sb.append('\'');
    return sb.toString();
  }

  /**
   * Determines if the named interface is implemented by this service.
   * 
   * @param service the type being tested
   * @param intfName the interface being searched for
   * @return <code>true</code> if the named interface is implemented by the
   *         service.
   */
  private static boolean implementsInterface(Class<?> service, String intfName)
  {
    // The whole lookup runs under the map's lock. Only positive results are cached, so a name that
    // is not implemented is scanned again on every call. The map gains one entry per service
    // class.
    synchronized (serviceToImplementedInterfacesMap)
    {
      Set<String> interfaceSet = serviceToImplementedInterfacesMap.get(service);

      if (interfaceSet != null)
      {
        if (interfaceSet.contains(intfName))
        {
          return true;
        }
      }
      else
      {
        interfaceSet = new HashSet<String>();
        serviceToImplementedInterfacesMap.put(service, interfaceSet);
      }

      // Locate the proxy interface implemented by this class.
      //
      if (!service.isInterface())
      {
        // The walk stops at RemoteServiceServlet, so interfaces implemented by it or its
        // superclasses do not count.
        while (service != null && !RemoteServiceServlet.class.equals(service))
        {
          Class<?>[] intfs = service.getInterfaces();
          for (Class<?> intf : intfs)
          {
            if (implementsInterfaceRecursive(intf, intfName))
            {
              interfaceSet.add(intfName);
              return true;
            }
          }
          service = service.getSuperclass();
        }
      }
      else
      {
        // the service is the interface
        if (implementsInterfaceRecursive(service, intfName))
        {
          interfaceSet.add(intfName);
          return true;
        }
      }

      // The named interface is not implemented directly or indirectly
      return false;
    }
  }

  /**
   * 
   * @param clazz An interface class
   * @param intfName the name we are searching for
   * @return <code>true</code> if <code>clazz</code> is named by <code>intfName</code>, or if it implements
   *      (as determined by <code>getInterfaces()</code>) an interface named by <code>intfName</code>,
   *      recursively.
   */
  private static boolean implementsInterfaceRecursive(Class<?> clazz, String intfName)
  {
    // Callers pass only interfaces. The assert is checked only when assertions are enabled.
    assert clazz.isInterface();

    // Is clazz the one you are looking for?
    //
    if (clazz.getName().equals(intfName))
      return true;

    // Are any of my interfaces the one you are looking for?
    //
    Class<?>[] intfs = clazz.getInterfaces();
    // Depth-first search over superinterfaces that returns at the first match.
    for (Class<?> intf : intfs)
    {
      if (implementsInterfaceRecursive(intf, intfName))
      {
        return true;
      }
    }
    return false;
  }

  private static String printTypeName(Class<?> type)
  {
    if (type.equals(int.class))
      return "int";
    else
      if (type.equals(long.class))
        return "long";
      else
        if (type.equals(short.class))
          return "short";
        else
          if (type.equals(byte.class))
            return "byte";
          else
            if (type.equals(char.class))
              return "char";
            else
              if (type.equals(boolean.class))
                return "boolean";
              else
                if (type.equals(float.class))
                  return "float";
                else
                  if (type.equals(double.class))
                    return "double";
                  else
                  {
                    if (type.isArray())
                    {
                      Class<?> componentType = type.getComponentType();
                      return printTypeName(componentType) + "[]";
                    }
                    else
                    {
                      // '$' becomes '.', so Outer$Inner prints as Outer.Inner. Arrays recurse, so
                      // int[][] prints as "int[][]".
                      return type.getName().replace('$', '.');
                    }
                  }
  }

  private GwtRpcGetDecoder()
  {
    // typically utility classes are not instantiated
  }
}
