/*
 * Maps @Convertible beans to nested maps for XML-RPC and rebuilds beans from such maps. Outbound,
 * convert walks each bean's fields from ConverterMetaData, and convertObject recursively turns
 * collections, arrays, maps, nested beans and handler-backed values into lists, maps and
 * primitives. Inbound, deconvert either delegates to a registered handler or builds the bean with
 * its no-arg constructor. It then fills each field through deconvertObject, which picks a branch
 * from the field's declared ConvertType.
 */
package com.welvitro.ccollab.datamodel.convert.impl;

import com.welvitro.convert.Converter;
import com.welvitro.convert.ConverterBase;
import com.welvitro.convert.ConverterMetaData;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class XmlRpcConverter extends ConverterBase<Map<String, ?>> {


    /**
     * Registers the handlers; XmlRpcPrimitives gets the target version, which decides how dates
     * are written, and each SimpleTypeConverter constant is added as its own handler.
     */
    public XmlRpcConverter(int targetVersion) {
    	addConverterHandler(new XmlRpcPrimitives(targetVersion));
    	for (SimpleTypeConverter converterHandler : SimpleTypeConverter.values()) {
    		addConverterHandler(converterHandler);
		}
    	addConverterHandler(new LocatorConverter());
		addConverterHandler(new EnumConverter());
		// Passing this lets the custom-field handler call back into deconvert for the concrete
		// subclass.
		addConverterHandler(new DMCustomFieldConverter(this));
		addConverterHandler(new UrlConverter());
		addConverterHandler(new PatternConverter());
		addConverterHandler(new TimeZoneConverter());
    }
    
    //----------------------------
    // Convert from Java -> Map
    //----------------------------
    
	public Map<String, ?> convert(final Object convertible) {
		// A null bean maps to null; any other value must be a @Convertible class, and each of its
		// convert fields becomes one map entry keyed by the field name.
		if (convertible == null) {
			return null;
		}
		if (!isConvertible(convertible.getClass())) {
			throw new RuntimeException(convertible.getClass().getName()+" is not a @Convertible object.");
		}
		Map<String, Object> map = new HashMap<String, Object>();
		ConverterMetaData<?> metaData = getMetadata(convertible.getClass());

		for (ConverterMetaData.ConvertField cf : metaData.getConvertFields()) {
			String mapKey = cf.getName();
			Object value = cf.getValue(convertible);
			try {
				map.put(mapKey, convertObject(value));
			} catch (Exception e) {
				// Wrapping adds the failing key, so nested failures read as a chain of keys down
				// to the bad value.
				throw new RuntimeException("Exception while converting key: "+mapKey, e);
			}
		}
		return map;
	}

    /**
     * The order of checks decides the wire shape: lists, object arrays and sets become
     * LinkedLists, primitive arrays are boxed element by element first, and maps are copied with
     * converted keys and values. Beans become maps, and handlers come last, so a handler never
     * takes over a List, Map or Set value. For example, int[]{1, 2} becomes a list of Integer 1
     * and 2.
     */
    private Object convertObject(Object value) {
    	if (value == null) {
    		return value;
    	}
		if (value instanceof List<?>) {
			return convertList((List<?>)value);
		}
		if (value instanceof Object[]) {
			return convertList(Arrays.asList((Object[])value));
		}
		if (value.getClass().isArray() && value.getClass().getComponentType().isPrimitive()) {
			int length = Array.getLength(value);
			List<Object> list = new ArrayList<Object>(length);
			for (int i=0 ; i<length ; i++) {
				list.add(Array.get(value, i));
			}
			return convertList(list);
		}
		if (value instanceof Map<?,?>) {
			Map<?, ?> mapValue = (Map<?,?>)value;
			return convertMap(mapValue);
		}
		if (value instanceof Set<?>) {
			return convertList((Set<?>)value);
		}
		if (isConvertible(value.getClass())) {
			return convert(value);
		}
		if (hasConverterHandlerFor(value.getClass())) {
			@SuppressWarnings("unchecked")
			Converter<Object> converter = (Converter<Object>)getConverterHandler(value.getClass());
			return converter.convert(value);
		}
		throw new RuntimeException("Cannot convert type: "+value.getClass().getName());
	}

	private Object convertMap(Map<?,?> oldMap) {
		HashMap<Object,Object> map = new HashMap<Object,Object>();
		for (Map.Entry<?, ?> entry : oldMap.entrySet()) {
			Object key = convertObject(entry.getKey());
			Object value = convertObject(entry.getValue());
			map.put(key, value);
		}
		return map;
	}

	private List<?> convertList(Collection<?> values) {
		LinkedList<Object> list = new LinkedList<Object>();
		for (Object item : values) {
			list.add(convertObject(item));
		}
		return list;
	}

    //-------------------------------------
    // Convert from server -> Java objects
    //-------------------------------------

	private static final Object[] NO_ARGS = new Object[0];

	/**
	 * The target type is checked before null, so even a null value needs a convertible target. A
	 * handler for the type wins; otherwise the value must be a map and the bean is filled field by
	 * field.
	 */
	@SuppressWarnings("unchecked")
	public <OT> OT deconvert(Class<OT> desiredType, Object obj, int sourceVersion) {
		if (!isConvertible(desiredType)) {
			throw new RuntimeException("Can not convert to type "+desiredType.getName());
		}
		if (obj == null) {
			// it is generally acceptable for the server to return a null value.
			return null;
		}
		@SuppressWarnings("rawtypes")
		Converter handler = getConverterHandler(desiredType);
		if (handler != null) {
			return (OT)handler.deconvert(desiredType, obj, sourceVersion);
		}
		if (!(obj instanceof Map<?,?>)) {
			throw new RuntimeException("Expected a Map, but got a "+obj.getClass().getName());
		}
		Map<String, ?> sourceMap = (Map<String, ?>)obj;
		ConverterMetaData<OT> metaData = getMetadata(desiredType);
		Constructor<OT> constructor = metaData.getConstructor();
		if (constructor == null) {
			throw new RuntimeException("Can not find no-arg constructor for class "+desiredType.getName());
		}
		OT newObject = null;
		try {
			newObject = constructor.newInstance(NO_ARGS);
		} catch (Exception e) {
			throw new RuntimeException("Converter could not instantiate "+desiredType.getName(), e);
		}
		for (ConverterMetaData.ConvertField cf : metaData.getConvertFields()) {
			String keyName = cf.getName();
			// A missing key is allowed only when the field is optional for the sender's version; a
			// key present with a null value is still passed on, and the field is set to null.
			if (!sourceMap.containsKey(keyName)) {
				// An optional field that was not sent is left unset.
				if (!cf.isOptional(sourceVersion)) {
					throw new RuntimeException("Server did not send a value for the non-optional field: "+keyName);
				}
			} else {
				try {
					Object value = sourceMap.get(keyName);
					Object newValue = deconvertField(cf, value, sourceVersion);
					cf.setValue(newObject, newValue);
				} catch (Exception e) {
					throw new RuntimeException("Exception thrown while trying to convert '"+keyName+"'.", e);
				}
			}
		}
		return newObject;
	}
	
	private Object deconvertField(ConverterMetaData.ConvertField cf, Object value, int sourceVersion) {
		ConverterMetaData.ConvertType desiredType = cf.getConvertType();
		return deconvertObject(desiredType, value, sourceVersion);
	}
	
	@SuppressWarnings("unchecked")
	protected Object deconvertObject(ConverterMetaData.ConvertType desiredType, Object value, int sourceVersion) {
		if (value == null) {
			return null;
		}
		Class<? extends Object> valueClass = (Class<? extends Object>)value.getClass();
		if (isConvertible(desiredType.getRawType())) {
			if (!(value instanceof Map)) {
				throw new RuntimeException("Converting to "+desiredType.getRawType().getName()+"expected Map but found "+valueClass.getName());
			}
			return deconvert(desiredType.getRawType(), (Map<?,?>)value, sourceVersion);
		}

		// Collection branches match the raw type by equality and read element types from the
		// ConvertType parameters: index 0 for elements, and 0 and 1 for map keys and values.
		if (desiredType.isArray()) {
			return deconvertArray(desiredType, value, sourceVersion);
		} else if (ArrayList.class.equals(desiredType.getRawType())) {
			// To specify an ArrayList type in a @Convertible bean, declare it as a 
			// java.util.List in the bean. Great care must be taken so that the 
			// server only ever sends an ArrayList type.
			ConverterMetaData.ConvertType containedType = desiredType.getParams().get(0);
			// The incoming value may be a List or an Object[]; anything else fails in asList.
			List<?> values = asList(value);
			ArrayList<Object> newList = new ArrayList<Object>();
			deconvertElements(newList, containedType, values, sourceVersion);
			return newList;
		} else if (HashSet.class.equals(desiredType.getRawType())) {
			// To specify an HashSet type in a @Convertible bean, declare it as a 
			// java.util.Set in the bean. Great care must be taken so that the 
			// server only ever sends a HashSet type.
			ConverterMetaData.ConvertType containedType = desiredType.getParams().get(0);
			List<?> values = asList(value);
			// Elements that are equal after conversion collapse, so the set can be smaller than
			// the incoming list.
			HashSet<Object> newSet = new HashSet<Object>(values.size());
			deconvertElements(newSet, containedType, values, sourceVersion);
			return newSet;
		} else if (HashMap.class.equals(desiredType.getRawType())) {
			if (!(value instanceof Map)) {
				throw new RuntimeException("Unable to convert to "+desiredType.getRawType().getName()+" from "+value.getClass().getName());
			}
			Map<?,?> mapValue = (Map<?,?>)value;
			ConverterMetaData.ConvertType keyType = desiredType.getParams().get(0);
			ConverterMetaData.ConvertType valueType = desiredType.getParams().get(1);
			return deconvertMap(mapValue, keyType, valueType, sourceVersion);
		} else {
			Class<?> rawType = desiredType.getRawType();
			// Remaining types, such as those served by the handlers registered in the constructor,
			// need a handler for the raw type; with none, conversion fails.
			Converter<?> handler = getConverterHandler(rawType);
			if (handler != null) {
				return handler.deconvert(rawType, value, sourceVersion);
			}
			throw new RuntimeException("Cannot convert type: "+value.getClass().getName()+" to "+rawType.getName());
		}
	}

	/**
	 * Convertibility is tested once per map; bean values go straight to deconvert, other values
	 * and all keys through deconvertObject.
	 */
	private HashMap<?,?> deconvertMap(Map<?, ?> mapValue, ConverterMetaData.ConvertType keyType, ConverterMetaData.ConvertType valueType, int sourceVersion) {
		HashMap<Object, Object> newMap = new HashMap<Object, Object>();
		boolean isConvertible = isConvertible(valueType.getRawType());
		Class<?> rawValueType = valueType.getRawType();
		for (Map.Entry<?, ?> entry : mapValue.entrySet()) {
			Object key = entry.getKey();
			Object value = entry.getValue();
			Object newKey = deconvertObject(keyType, key, sourceVersion);
			Object newValue = isConvertible 
					? deconvert(rawValueType, value, sourceVersion)
					: deconvertObject(valueType, value, sourceVersion);
			newMap.put(newKey, newValue);
		}
		return newMap;
	}

	private static List<?> asList(Object value) {
		if (value instanceof List<?>) {
			return (List<?>)value;
		} else if (value instanceof Object[]) {
			return Arrays.asList((Object[])value);
		} else {
			throw new RuntimeException("Attempting to convert to List type from "+value.getClass().getName());
		}
	}

	protected void deconvertElements(Collection<Object> collection, ConverterMetaData.ConvertType containedType, List<?> values, int sourceVersion) {
		// Bean elements go straight to deconvert with the element class; others go through
		// deconvertObject, so nested collections are handled element by element.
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

	private Object deconvertArray(ConverterMetaData.ConvertType desiredType, Object value, int sourceVersion) {
		List<Object> list = new ArrayList<Object>();
		ConverterMetaData.ConvertType elementType = desiredType.getParams().get(0);
		deconvertElements(list, elementType, asList(value), sourceVersion);
		// The array uses the element raw type, so for a primitive element type Array.set unboxes
		// each element, and each must be non-null. For example, incoming [1, 2] with element type
		// int yields int[]{1, 2}.
		Object array = Array.newInstance(elementType.getRawType(), list.size());
		for (int i=0 ; i<list.size() ; i++) {
			Array.set(array, i, list.get(i));
		}
		return array;
	}
}
