/*
 * Copies a data object's fields to and from a map or a positional array by reflection. It uses the
 * field list that Engine.DATA_OBJECT_FIELDS keeps for the object's class, and array positions
 * follow that list's order, which is expected to start with id. Each method logs any exception and
 * does not rethrow it, so the caller can be left with a partly filled result.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.internal.DataFieldInfo;
import com.welvitro.ccollab.datamodel.internal.IDataObjectMapper;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StandardDataObjectMapper implements IDataObjectMapper {

	private static final Log log = LogFactory.getLog(StandardDataObjectMapper.class);

	public static final IDataObjectMapper INSTANCE = new StandardDataObjectMapper();

	/**
	 * Private, so callers share INSTANCE.
	 */
	private StandardDataObjectMapper() {
	}

	private static final DataFieldInfo[] getFields(DataObjectBase obj) { return Engine.DATA_OBJECT_FIELDS.get(obj.getClass()); }

	@Override
	public void toMap(DataObjectBase obj, Map<String, ? super Comparable> map) {
		try {
			DataFieldInfo[] fields = getFields(obj);
			if (!"id".equals(fields[0].getName()))
				log.error("ID field is not the first field:  " + fields[0].getName());
			final int numFields = fields.length;
			for (int f = 0; f < numFields; f++) {
				DataFieldInfo field = fields[f];
				Object value = field.field.get(obj);
				// Null fields are skipped, so the map has no key for them rather than a null
				// value.
				if (value != null)
					map.put(field.name, (Comparable)value);
			}
		}
		catch(Exception e) {
			log.fatal("Exception converting to a map from a data object.", e);
		}
	}

	@Override
	public void toFieldArray(DataObjectBase obj, Comparable[] fieldData) {
		try {
			DataFieldInfo[] fields = getFields(obj);
			if (!"id".equals(fields[0].getName()))
				log.error("ID field is not the first field:  " + fields[0].getName());
			final int numFields = fields.length;
			// fieldData needs at least as many slots as the class has fields, and null fields are
			// stored as null. A shorter array throws inside the try and is only logged.
			for (int f = 0; f < numFields; f++)
				fieldData[f] = (Comparable)fields[f].field.get(obj);
		}
		catch(Exception e) {
			log.fatal("Exception converting to a map from a data object.", e);
		}
	}

	@Override
	public final void fromFieldArray(DataObjectBase obj, Object[] fieldData) {
		try {
			DataFieldInfo[] fields = getFields(obj);
			final int numFields = fields.length;
			// Each value must be assignable to its field in list order. The first failing set
			// stops the loop, leaving the later fields unchanged.
			for (int f = 0; f < numFields; f++)
				fields[f].field.set(obj, fieldData[f]);
		}
		catch(Exception e) {
			log.fatal("Exception initializing object from map.", e);
		}
	}
}
