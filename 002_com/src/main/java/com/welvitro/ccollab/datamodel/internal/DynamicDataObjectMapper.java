package com.welvitro.ccollab.datamodel.internal;

import com.welvitro.ccollab.datamodel.DataObjectBase;

import java.util.Map;

/**
 * Maps the persisted fields of one data class by reflection, in the order of its field infos: the
 * engine reads and writes rows as field arrays in that order and as maps keyed by field name.
 */
public final class DynamicDataObjectMapper implements IDataObjectMapper {
	private final DataFieldInfo[] fields;

	private DynamicDataObjectMapper(DataFieldInfo[] fields) {
		this.fields = fields;
		for (DataFieldInfo info : fields) {
			info.getField().setAccessible(true);
		}
	}

	/**
	 * @param dataClass the data class whose fields are mapped
	 * @param fields    its persisted fields, in row order
	 * @return the mapper of that class
	 */
	public static IDataObjectMapper createSingletonMapper(Class<?> dataClass, DataFieldInfo[] fields) {
		return new DynamicDataObjectMapper(fields == null ? DataFieldInfo.EMPTY_ARRAY : fields);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void toMap(DataObjectBase dbject, Map<String, ? super Comparable> fieldMap) {
		for (DataFieldInfo info : fields) {
			try {
				// Null fields are left out, as create() reads a present "id" key as a given id.
				Object value = info.getField().get(dbject);
				if (value != null)
					((Map<String, Object>) fieldMap).put(info.getName(), value);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException("Cannot read field " + info, e);
			}
		}
	}

	@Override
	public void toFieldArray(DataObjectBase obj, Comparable[] results) {
		for (int i = 0; i < fields.length && i < results.length; i++) {
			try {
				results[i] = (Comparable) fields[i].getField().get(obj);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException("Cannot read field " + fields[i], e);
			}
		}
	}

	@Override
	public void fromFieldArray(DataObjectBase dbject, Object[] fieldValues) {
		for (int i = 0; i < fields.length && i < fieldValues.length; i++) {
			try {
				fields[i].getField().set(dbject, fieldValues[i]);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException("Cannot set field " + fields[i], e);
			}
		}
	}
}
