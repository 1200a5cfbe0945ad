/*
 * Turns @Convertible objects into nested maps, lists and plain values for XML-RPC, and rebuilds
 * typed objects from those forms. On the way out, convert walks each field listed by the class
 * metadata and passes its value to convertObject. convertObject recurses through lists, arrays,
 * sets, maps and nested convertibles, and falls back to the registered handlers for anything else.
 * On the way back, deconvert builds the target with its no-arg constructor and fills each field
 * through deconvertObject, guided by the field's ConvertType, before calling the after-convert
 * hook. Both directions consult the handlers registered in the constructor.
 */
package com.welvitro.ccollab.datamodel.convert.impl;

import com.welvitro.convert.Converter;
import com.welvitro.convert.ConverterBase;
import com.welvitro.convert.ConverterMetaData;
import com.welvitro.convert.ConverterMetaData.ConvertField;
import com.welvitro.convert.ConverterMetaData.ConvertType;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The central XmlRpcConverter implementation.
 * <p/>
 * This class uses straight HashMaps (not the DataModel objects).
 * <p/>
 * A shared instance can be accessed from {@link #getInstance()}.
 */
public class XmlRpcConverter extends ConverterBase<Map<String, ?>> {
	/**
	 * Built eagerly at class load and returned by getInstance; the public constructor still allows
	 * separate instances, each registering its own handlers.
	 */
	private static final XmlRpcConverter INSTANCE = new XmlRpcConverter();
	/**
	 * Shared empty argument array for the reflective no-arg constructor and hook calls.
	 */
	private static final Object[] NO_ARGS = new Object[0];

	/** Return the static singleton. */
	public static XmlRpcConverter getInstance() {
		return INSTANCE;
	}

	/**
	 * Registers the primitive handler, then every SimpleTypeConverter value, then the remaining
	 * handlers; the custom-field handler receives this converter so it can call back into it.
	 */
	public XmlRpcConverter() {
		addConverterHandler(new XmlRpcPrimitives());
		for (SimpleTypeConverter converterHandler : SimpleTypeConverter.values()) {
			addConverterHandler(converterHandler);
		}
		addConverterHandler(new LocatorConverter());
		addConverterHandler(new EnumConverter());
		addConverterHandler(new DMCustomFieldConverter(this));
		addConverterHandler(new UrlConverter());
		addConverterHandler(new PatternConverter());
		addConverterHandler(new TimeZoneConverter());
	}

	/**
	 * Convert a @Convertible object into a Map.
	 */
	@Override
	public Map<String, ?> convert(Object convertible) {
		// A null object yields a null map rather than an error.
		if (convertible == null)
			return null;

		if (!isConvertible(convertible.getClass()))
			throw new RuntimeException(convertible.getClass().getName() + " is not a @Convertible object.");

		Map<String, Object> map = new HashMap<String, Object>();

		ConverterMetaData<? extends Object> metaData = getMetadata(convertible.getClass());
		// Each field value is converted recursively; a failure is rethrown with the field name so
		// a nested error can be traced to its key.
		for (ConvertField cf : metaData.getConvertFields()) {
			String mapKey = cf.getName();
			Object value = cf.getValue(convertible);
			try {
				map.put(mapKey, convertObject(value));
			} catch (Exception cause) {
				throw new RuntimeException("Exception while converting key: " + mapKey, cause);
			}
		}

		return map;
	}

	/**
	 * Order of checks matters: collection and array forms are tested before the convertible and
	 * handler checks, so a convertible class that also implements List or Map is emitted as a
	 * collection.
	 */
	private Object convertObject(Object value) {
		if (value == null)
			return value;

		if (value instanceof List) {
			return convertList((List<?>) value);
		} else if (value instanceof Object[]) {
			return convertList(Arrays.asList(((Object[]) value)));
		} else if (value.getClass().isArray() && value.getClass().getComponentType().isPrimitive()) {
			int length = Array.getLength(value);
			List<Object> list = new ArrayList<Object>(length);
			for (int i = 0; i < length; i++) {
				list.add(Array.get(value, i));
			}
			return convertList(list);
		} else if (value instanceof Map) {
			Map<?,?> mapValue = (Map<?,?>) value;
			return convertMap(mapValue);
		} else if (value instanceof Set) {
			return convertList((Set<?>) value);
		} else if (isConvertible(value.getClass())) {
			return convert(value);
		} else if (hasConverterHandlerFor(value.getClass())) {
			// The raw cast lets the handler accept the value whose class it was looked up by.
			@SuppressWarnings("rawtypes")
			Converter<?> handler = getConverterHandler(value.getClass());
			return ((Converter) handler).convert(value);
		} else {
			throw new RuntimeException("Cannot convert type: " + value.getClass().getName());
		}
	}

	/**
	 * Keys as well as values go through convertObject, so a convertible key becomes a map-valued
	 * key.
	 */
	private Object convertMap(Map<?, ?> oldMap) {
		HashMap<Object, Object> map = new HashMap<Object, Object>();
		for (Map.Entry<?,?> entry : oldMap.entrySet()) {
			Object key = convertObject(entry.getKey());
			Object value = convertObject(entry.getValue());
			map.put(key, value);
		}
		return map;
	}

	/**
	 * Takes any collection so lists and sets share this path; the result is always a new
	 * LinkedList.
	 */
	private List<?> convertList(Collection<?> values) {
		LinkedList<Object> list = new LinkedList<Object>();

		for (Object item : values) {
			list.add(convertObject(item));
		}

		return list;
	}

	/**
	 * sourceVersion is passed down to every field and handler so each can judge which fields that
	 * version may omit.
	 */
	public <OT> OT deconvert(Class<OT> desiredType, Object obj, int sourceVersion) {
		if (!isConvertible(desiredType))
			throw new RuntimeException("Can not convert to type " + desiredType.getName());

		if (obj == null) {
			return null;
		}

		// Types that pass isConvertible and also have a handler are built entirely by that
		// handler, skipping the map-based path below.
		Converter<?> handler = getConverterHandler(desiredType);
		if (handler != null) {
			return (OT) ((Converter) handler).deconvert(desiredType, obj, sourceVersion);
		}

		if (! (obj instanceof Map)) {
			throw new RuntimeException("Expected a Map, but got a " + obj.getClass().getName());
		}

		final Map<String,?> sourceMap = (Map<String, ?>) obj;
		ConverterMetaData<OT> metaData = getMetadata(desiredType);
		Constructor<OT> constructor = metaData.getConstructor();
		if (constructor == null) {
			throw new RuntimeException("Can not find no-arg constructor for class " + desiredType.getName());
		}
		OT newObject = null;
		try {
			newObject = constructor.newInstance(NO_ARGS);
		} catch (Exception cause) {
			throw new RuntimeException("Converter could not instantiate " + desiredType.getName(), cause);
		}

		for (ConvertField cf : metaData.getConvertFields()) {
			String keyName = cf.getName();
			// A missing key is skipped only if the field is optional for sourceVersion; a key
			// present with a null value is still set, as null.
			if (!sourceMap.containsKey(keyName)) {
				if (cf.isOptional(sourceVersion)) {
					continue;
				} else {
					throw new RuntimeException("Server did not send a value for the non-optional field: " + keyName);
				}
			}
			try {
				Object value = sourceMap.get(keyName);

				Object newValue = deconvertField(cf, value, sourceVersion);
				cf.setValue(newObject, newValue);
			} catch (Exception cause) {
				throw new RuntimeException("Exception thrown while trying to convert '" + keyName + "'.", cause);
			}

		}

		// Runs after every field is set, so the hook sees the populated object.
		callAfterConvert(newObject, metaData);

		return newObject;
	}

	private Object deconvertField(ConvertField cf, Object value, int sourceVersion) {
		ConvertType desiredType = cf.getConvertType();
		return deconvertObject(desiredType, value, sourceVersion);
	}

	/**
	 * Chooses the target form from the declared ConvertType: convertible class first, then array,
	 * List, Set and Map, and only then a handler for the raw type.
	 */
	protected Object deconvertObject(ConvertType desiredType, Object value, int sourceVersion) {
		if (value == null)
			return null;

		Class<? extends Object> valueClass = value.getClass();
		if (isConvertible(desiredType.getRawType())) {
			if (!(value instanceof Map)) {
				throw new RuntimeException("Converting to " + desiredType.getRawType().getName()
						+ "expected Map but found " + valueClass.getName());
			}
			return deconvert(desiredType.getRawType(), ((Map<String,?>) value), sourceVersion);
		} else if (desiredType.isArray()) {
			return deconvertArray(desiredType, value, sourceVersion);
		} else if (List.class.equals(desiredType.getRawType())) {
			// For List<Integer>, params.get(0) is Integer and each element is deconverted to it
			// into a new ArrayList.
			ConvertType containedType = desiredType.getParams().get(0);
			List<?> values = asList(value);
			List<Object> newList = new ArrayList<Object>();
			deconvertElements(newList, containedType, values, sourceVersion);
			return newList;
		} else if (Set.class.equals(desiredType.getRawType())) {
			ConvertType containedType = desiredType.getParams().get(0);
			List<?> values = asList(value);
			// Elements that are equal after deconversion collapse into one entry.
			Set<Object> newSet = new HashSet<Object>(values.size());
			deconvertElements(newSet, containedType, values, sourceVersion);
			return newSet;
		} else if (Map.class.equals(desiredType.getRawType())) {
			if (!(value instanceof Map)) {
				throw new RuntimeException("Unable to convert to " + desiredType.getRawType().getName()
						+ " from " + value.getClass().getName());
			}
			Map<?, ?> mapValue = (Map<?, ?>) value;
			// Key and value types come from the first and second type parameters of the declared
			// Map.
			ConvertType keyType = desiredType.getParams().get(0);
			ConvertType valueType = desiredType.getParams().get(1);
			return deconvertMap(mapValue, keyType, valueType, sourceVersion);
		}

		Class<?> rawType = desiredType.getRawType();
		@SuppressWarnings("rawtypes")
		Converter<?> handler = getConverterHandler(rawType);
		if (handler != null) {
			return ((Converter) handler).deconvert(rawType, value, sourceVersion);
		}

		throw new RuntimeException("Cannot convert type: " + value.getClass().getName() + " to " + rawType.getName());
	}

	private Map<?,?> deconvertMap(Map<?, ?> mapValue, ConvertType keyType,
								  ConvertType valueType, int sourceVersion) {
		Map<Object,Object> newMap = new HashMap<Object,Object>();

		// Whether values are convertible is decided once before the loop; convertible values are
		// rebuilt with deconvert, others go through deconvertObject, while keys always use
		// deconvertObject.
		boolean isConvertible = isConvertible(valueType.getRawType());
		Class<?> rawValueType = valueType.getRawType();
		for (Map.Entry<?,?> entry : mapValue.entrySet()) {
			Object key = entry.getKey();
			Object value = entry.getValue();
			Object newKey = deconvertObject(keyType, key, sourceVersion);
			Object newValue = isConvertible ? deconvert(rawValueType, value, sourceVersion) : deconvertObject(valueType, value, sourceVersion);
			newMap.put(newKey, newValue);
		}

		return newMap;
	}

	/**
	 * Returns a List unchanged or wraps an Object[] without copying; any other value, such as a
	 * Set, is rejected.
	 */
	private static List<?> asList(Object value) {
		if (value instanceof List) {
			return ((List<?>) value);
		} else if (value instanceof Object[]) {
			return Arrays.asList(((Object[]) value));
		} else {
			throw new RuntimeException("Attempting to convert to List type from "
					+ value.getClass().getName());
		}
	}

	/**
	 * Elements are appended in the order of values; the caller's collection type decides whether
	 * duplicates survive.
	 */
	protected void deconvertElements(Collection<Object> collection,
									 ConvertType containedType, List<?> values, int sourceVersion) {
		if (isConvertible(containedType.getRawType())) {

			Class<?> convertibleType = containedType.getRawType();
			for (Object oldValue : values) {
				Object newValue = deconvert(convertibleType, oldValue, sourceVersion);
				collection.add(newValue);
			}

		} else {

			for (Object oldValue : values) {
				Object newValue = deconvertObject(containedType, oldValue, sourceVersion);
				collection.add(newValue);
			}

		}

	}

	/**
	 * Elements are gathered into a list first, then copied into an array of the element's raw
	 * type; for an int element type, Array.set unboxes each Integer.
	 */
	private Object deconvertArray(ConvertType desiredType, Object value, int sourceVersion) {
		List<Object> list = new ArrayList<Object>();

		ConvertType elementType = desiredType.getParams().get(0);
		deconvertElements(list, elementType, asList(value), sourceVersion);

		Object array = Array.newInstance(elementType.getRawType(), list.size());
		for (int i = 0; i < list.size(); i++) {
			Array.set(array, i, list.get(i));
		}

		return array;
	}

	/**
	 * Metadata without an after-convert method means there is nothing to call.
	 */
	private static void callAfterConvert(Object newObject, ConverterMetaData<?> metaData) {
		Method method = metaData.getCallAfterConvertMethod();
		if (method == null)
			return;

		try {

			method.invoke(newObject, NO_ARGS);

		} catch (IllegalArgumentException e) {
			throw e;
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		} catch (Exception cause) {
			throw new RuntimeException("Calling " + metaData.getConvertibleClass().getName()
					+ "." + method.getName() + "() caused an Exception.", cause);
		}


	}

}
