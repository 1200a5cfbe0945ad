package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.client.IDropDownItem;
import com.welvitro.ccollab.datamodel.MetaDataDescription.Type;
import com.welvitro.ccollab.datamodel.MetaDataDescription.UnderlyingType;
import com.welvitro.func.Lambda;
import com.welvitro.io.JsonWriter;
import com.welvitro.util.NumberUtils;
import com.welvitro.util.SmartBearUtils;
import org.apache.commons.lang3.ObjectUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Accessors for meta-data field values for engine objects.
 */
public final class MetaDataObject {
	/**
	 * Creates a MetaDataObject for a specific instance of a type of meta-data.
	 *
	 * @param engine The engine in which this object is in.
	 * @param fields The meta-data fields that can be set on this object.
	 * @param target The object that this MetaDataObject refers to.
	 */
	static public MetaDataObject createFromFields(Engine engine, List<MetaDataDescription> fields, IEngineObject<?> target) {
		return new MetaDataObject(engine, fields, target);
	}

	/**
	 * Convenience method that calls createFromFields() with the list of fields found in the given hash.
	 *
	 */
	static public MetaDataObject createFromHash(Engine engine, MetaDataDescription hashDescription, IEngineObject<?> target) {
		// The field list comes from the engine of hashDescription, under the category named by its
		// title. The engine argument is only stored on the new object.
		return createFromFields(engine, hashDescription.getEngine().metaDataDescriptionsForCategory(hashDescription.getTitle()), target);
	}

	/**
	 * @param engine The engine in which this object is in.
	 * @param category Indicates the category of meta-data fields that should be copied into this MetaDataObject.
	 * @param target The object that this MetaDataObject refers to.
	 */
	static public MetaDataObject createFromCategory(Engine engine, String category, IEngineObject<?> target) {
		return createFromFields(engine, engine.metaDataDescriptionsForCategory(category, true), target);
	}

	/**
	 * Loads a MetaDataObject with default values for each field.
	 *
	 */
	static public MetaDataObject createForDefaults(Engine engine, String category) {
		// A null target makes this a defaults object: getDefaults returns null for it, and its
		// setters purge the engine's meta-data caches.
		return createFromFields(engine, engine.metaDataDescriptionsForCategory(category), null);
	}


	private MetaDataObject(Engine engine, List<MetaDataDescription> fields, IEngineObject<?> target) {
		this.engine = engine;
		this.target = target;
		this.fields = fields;

		// load existing meta-data values on the object
		List<MetaDataDescription> singleValueFields = new ArrayList<MetaDataDescription>(fields.size());
		List<MetaDataDescription> setValueFields = new ArrayList<MetaDataDescription>(fields.size());
		
		List<MetaDataDescription> perUserSingleValueFields = new ArrayList<MetaDataDescription>(fields.size());
		List<MetaDataDescription> perUserSetValueFields = new ArrayList<MetaDataDescription>(fields.size());

		// Only load valid meta-data for object.  (The object may have meta-data associated with it that is otherwise
		// unknown so we need to filter it.)
		for( MetaDataDescription field : fields ) {
			if( isMultiValueField(field) ) {
				if( field.isPerUser() ) {
					perUserSetValueFields.add(field);
				} else {
					setValueFields.add(field);
				}
			} else {
				if( field.isPerUser() ) {
					perUserSingleValueFields.add(field);
				} else {
					singleValueFields.add(field);
				}
			}
		}

		Map<MetaDataDescription, MetaDataValue> values = getEngine().metaDataValuesGet(singleValueFields, target);
		for( MetaDataDescription field : singleValueFields ) {
			// Every field gets an entry here even when nothing is stored, so these maps can hold
			// null under a title. Readers must test the value, not the key.
			mapValues.put(field.getTitle(), values.get(field));
		}

		Map<MetaDataDescription, Map<Integer, MetaDataValue>> values1 = getEngine().metaDataValuesGetPerUser(perUserSingleValueFields, target);
		for( MetaDataDescription field : perUserSingleValueFields ) {
			// A per-user field with no values for any user is stored with a null map.
			mapPerUserValues.put(field.getTitle(), values1.get(field));
		}

		Map<MetaDataDescription, Set<MetaDataValue>> valueSets = getEngine().metaDataValuesSetGet(setValueFields, target);
		for( MetaDataDescription field : setValueFields ) {
			// A multi-value field with no values is stored with a null set, which setObject later
			// reads as a new set.
			mapSetValues.put(field.getTitle(), valueSets.get(field));
		}
		
		Map<MetaDataDescription, Map<Integer, Set<MetaDataValue>>> valueSets1 = getEngine().metaDataValuesSetGetPerUser(perUserSetValueFields, target);
		for( MetaDataDescription field : perUserSetValueFields ) {
			mapPerUserSetValues.put(field.getTitle(), valueSets1.get(field));
		}
		
	}

	/**
	 * @return The engine this object is associated with.
	 */
	public final Engine getEngine() {
		return engine;
	}


	/**
	 * Gets the keys (titles) of the meta-data values loaded on this object.
	 */
	public final Set<String> getKeys() {
		HashSet<String> result = new HashSet<String>();
		result.addAll(mapValues.keySet());
		result.addAll(mapSetValues.keySet());
		result.addAll(mapPerUserValues.keySet());
		result.addAll(mapPerUserSetValues.keySet());
		
		// The set holds the title of every loaded field, including those stored with a null value,
		// so a key here does not mean isSet is true. It is a fresh copy, so later sets and unsets
		// do not show in it.
		return Collections.unmodifiableSet(result);
	}

	/**
	 * Gets the collection of MetaDataDescriptions this MetaDataObject was created from.
	 */
	public final List<MetaDataDescription> getFields() {
		// return an unmodifiable view to prevent the list from being changed
		return Collections.unmodifiableList(fields);
	}

	/**
	 * @return The MetaDataDescription this MetaDataObject is built on.
	 * @param key The title of the meta-data field.
	 */
	public final MetaDataDescription getField(String key) {
		for (MetaDataDescription field : fields) {
			if (field.getTitle().equals(key)) {
				return field;
			}
		}

		return null;
	}

	/**
	 * Returns an english represtentation of the value stored in a field.
	 * @param key The name of the meta-data field.
	 * @param defaultValue Returned if the value is not set.
	 */
	public final String getDisplayString(String key, String defaultValue, String separator) {
		MetaDataDescription description = getField(key);
		switch (description.getType()){
			case SELECTION:
			case MULTI_SELECTION:{
				List<String> titles = MetaDataUtilities.convertDropDownItemsToTitles(getMultiSelectItems(key));
				// Titles are sorted so the text does not depend on set order. defaultValue is not
				// used for selection fields, so an empty selection gives an empty string.
				Collections.sort(titles);
				return StringUtils.join(titles, separator);
			}

			default:
				return StringUtils.defaultString(getObjectAsString(key), defaultValue);
		}
	}


	/**
	 * gets the per-user string-representation of a value, or a display representation like for {@link #getDisplayString(String, String, String)}.
	 * @param key the key
	 * @param defaultValue the default value if no object is found
	 * @param separator the separator in case multiple items are returned
	 * @param user the user
	 * @return the string
	 */
	public final String getPerUserDisplayString(String key, String defaultValue, String separator, User user) {
		MetaDataDescription description = getField(key);
		if( description == null ) return defaultValue;
		
		switch (description.getType()) {
			case SELECTION:
			case MULTI_SELECTION: {
				List<String> titles = MetaDataUtilities.convertDropDownItemsToTitles(getMultiSelectItems(user, key));
				// Sorted for the same reason as in getDisplayString; an empty selection gives an
				// empty string, not defaultValue.
				Collections.sort(titles);
				return StringUtils.join(titles, separator);
			}

			default:
				return StringUtils.defaultString(getObjectAsString(user, key), defaultValue);
		}
	}

	/**
	 * Prints the given meta-data value, with the correct JSON type, to a JSON stream.
	 * Supported types:
	 *   string
	 *   integer
	 *   integer set
	 * @throws java.io.IOException
	 */
	public final void printJsonFieldValue(JsonWriter writer, String key) throws IOException {
		MetaDataDescription description = getField(key);
		UnderlyingType<?> underlyingType = UnderlyingType.get(description.getType());

		if ( underlyingType == UnderlyingType.CHARACTER
			|| underlyingType == UnderlyingType.STRING
			|| underlyingType == UnderlyingType.BIGSTRING) {
			writer.printValue(getString(key));
		} else if ( underlyingType == UnderlyingType.INTEGER) {
			writer.printValue(getInteger(key));
		} else if ( underlyingType == UnderlyingType.INTEGER_SET) {
			// The array follows the set's iteration order.
			Set<Integer> integerSet = getIntegerSet(key);
			writer.printArray(integerSet == null ? new ArrayList<Integer>() : new ArrayList<Integer>(integerSet));
		} else if ( underlyingType == UnderlyingType.DATE) {
			throw new UnsupportedOperationException("Currently we don't support date-typed meta-data!");
		} else {
			throw new AssertionError("Unsupported type: " + underlyingType);
		}
	}

	/**
	 * Checks to see if meta-data has been set on the object.
	 * @param key The title of the meta-data field to check.
	 */
	public final boolean isSet(String key) {
		// A title loaded with a null value counts as not set. Per-user values are not consulted
		// here; the User overload checks them.
		return mapValues.get(key) != null || mapSetValues.get(key) != null;
	}

	/**
	 * checks to see if per-user meta-data has been set for the user
	 */
	public final boolean isSet(User user, String key){
		// A null user is stored and looked up under id 0.
		final int userId = user == null ? 0 : user.getId();
		Map<Integer, MetaDataValue> perUserMap = mapPerUserValues.get(key);
		if( perUserMap != null && perUserMap.get(userId) != null ) return true;
		
		Map<Integer, Set<MetaDataValue>> perUserSetMap = mapPerUserSetValues.get(key);
		if( perUserSetMap != null && perUserSetMap.get(userId) != null ) return true;
		
		return false;
	}

	/**
	 * Removes the meta-data value, thus unset'ing it on the object.  (The meta-data is no longer set.)
	 * @param key The meta-data name of the field.
	 */
	public final void unset(String key) {
		MetaDataValue value = mapValues.get(key);

		if (value != null) {
			value.delete();
			mapValues.remove(key);
		}
		Set<MetaDataValue> values = mapSetValues.get(key);
		if (values != null) {
			for (Iterator<MetaDataValue> iter = values.iterator(); iter.hasNext();) {
				value = iter.next();
				value.delete();
			}
			// Removing the key removes the title from getKeys, and a later getObject falls back to
			// the defaults.
			mapSetValues.remove(key);
		}
	}

	/**
	 * Removes the per-user meta-data value, thus unset'ing it on the object.  (The meta-data is no longer set.)
	 * @param key The meta-data name of the field.
	 */
	public final void unset(User user, String key){
		final int userId = user == null ? 0 : user.getId();
		
		Map<Integer, MetaDataValue> values = mapPerUserValues.get(key);
		if(values != null){
			MetaDataValue value = values.get(userId);
			if(value != null){
				value.delete();
				values.remove(userId);
				if(values.isEmpty()){
					// Dropping the key once no user has a value also removes the title from
					// getKeys.
					mapPerUserValues.remove(key);
				}
			}
		}

		Map<Integer, Set<MetaDataValue>> setValues = mapPerUserSetValues.get(key);
		if( setValues != null ) {
			Set<MetaDataValue> setValuesForUser = setValues.get(userId);
			if( setValuesForUser != null ) {
				for( MetaDataValue setValue : setValuesForUser ) {
					setValue.delete();
				}
			}
			// The user's entry is removed even when it held no set. The key is dropped once no
			// user is left, so getKeys no longer lists it.
			setValues.remove(userId);
			if( setValues.isEmpty() ) {
				mapPerUserSetValues.remove(key);
			}
		}
	}

	/**
	 * Returns the underlying object value on this MetaDataObject with the given meta-data title.
	 * @param key The title of the meta-data description.
	 */
	public final Object getObject(String key) {
		MetaDataValue value = mapValues.get(key);

		if (value != null) {
			return value.getValue();
		}

		Set<MetaDataValue> values = mapSetValues.get(key);
		if (values != null) {
			Set<Object> result = new HashSet<Object>();
			for (MetaDataValue v : values) {
				result.add(v.getValue());
			}

			// This is a new set built from the current values. It does not follow later changes,
			// and callers cannot add to it.
			return Collections.unmodifiableSet(result);
		}

		// if the value wasn't set on the current object, try to use the defaults
		MetaDataObject defaults = getDefaults();
		if (defaults != null) {
			return defaults.getObject(key);
		}

		return null;
	}

	/**
	 * returns the per-user value for the given user, <code>null</code> if none
	 */
	public final Object getPerUserObject(String key, User user){
		Integer userId = user == null ? 0 : user.getId();
		Map<Integer, MetaDataValue> map = mapPerUserValues.get(key);
		if(map != null){
			MetaDataValue value = map.get(userId);
			if(value != null){
				return value.getValue();
			}
		}
		
		Map<Integer, Set<MetaDataValue>> setMap = mapPerUserSetValues.get(key);
		if( setMap != null ) {
			Set<MetaDataValue> values = setMap.get(userId);
			if( values != null ) {
				Set<Object> result = new HashSet<Object>();
				for( MetaDataValue<?,?> value : values ) {
					result.add(value.getValue());
				}
				return Collections.unmodifiableSet(result);
			}
		}
		
		// fall back to the defaults
		if(getDefaults() != null){
			// Defaults are read under user id 0, the same id a null user maps to.
			return getDefaults().getPerUserObject(key, null);
		}
		
		return null;
	}

	/**
	 * Saves any changes to the meta-data fields.
	 */
	final public void save(boolean immediate) {
		// first save descriptions in case they're changed, then values
		if (fields != null) {
			for (MetaDataDescription description : fields) {
				description.save(immediate);
			}
		}

		if (mapValues != null) {
			for (MetaDataValue value : mapValues.values()) {
				// Fields loaded without a value are stored with null, hence the check. This loop
				// saves only the 1:1 values held in mapValues.
				if (value != null) {
					value.save(immediate);
				}
			}
		}
	}

	/**
	 * Sets meta-data on the Object.
	 * @param key The meta-data field name.
	 * @param data The value to store.
	 */
	final public void setObject(String key, Object data) {
		// mapValues only ever holds values for single-value fields, so setting a multi-value field
		// always goes through the create path below. That path deletes the stored set and builds a
		// new one.
		MetaDataValue value = mapValues.get(key);

		// if we can't find the meta-data value, we may create it if the meta-data key is in the
		// list of applicable fields
		if (value == null) {
			for (MetaDataDescription field : fields) {
				// if the key is for the right field, create the value
				if (field.getTitle().equals(key)) {
					if (isMultiValueField(field)) {
						// validate data is a Set of integers
						if (!(data instanceof Set<?>)) {
							throw new IllegalArgumentException("Field " + field.getTitle() + " requires a Set<Integer>.");
						}

						// remove any existing values
						Set<MetaDataValue> currentValues = mapSetValues.get(key);
						// isNew is true when the title had no entry or only a null one in
						// mapSetValues. It is passed on to the engine unchanged.
						boolean isNew = currentValues == null;

						if (currentValues != null) {
							for (MetaDataValue v : currentValues) {
								v.delete();
							}
						}

						Set<MetaDataValue> valueSet = getEngine().metaDataValuesSetCreate(field, target, null,(Set<Integer>) data, isNew);
						mapSetValues.put(key, valueSet);

					} else {
						value = getEngine().metaDataValueCreate(field, target, data, null);
						mapValues.put(key, value);
					}

					// A null target means this object holds defaults (see getDefaults), so the
					// engine's meta-data caches are purged after each change.
					if (target == null) {
						getEngine().purgeMetaDataCaches();
					}

					return;
				}
			}

			// if we got here, the meta-data field does not apply to the object
			getEngine().getLog().warn("attempting to set meta-data on object that doesn't have it: key=" + key + "; data=" + data + "; object=" + target);
		} else {
			// An existing value is written only when the new data differs by equals, so setting
			// the same value again neither writes nor purges the caches.
			if (!value.getValue().equals(data)) {
				// update the value
				value.setValue(data);

				if (target == null) {
					getEngine().purgeMetaDataCaches();
				}
			}
		}
	}
	
	/**
	 * Sets per-user meta-data on the Object.
	 * @param key The meta-data field name.
	 * @param data The value to store.
	 */
	public final void setPerUserObject(String key, Object data, User user){
		Integer userId = user == null ? 0 : user.getId();
		
		MetaDataDescription field = getField(key);
		
		if(field == null){
			getEngine().getLog().warn("attempting to set per-user meta-data on object that doesn't have it: key=" + key + "; data=" + data + "; object=" + target + "; user=" + user);
			return;
		}

		if(!field.isPerUser()){
			getEngine().getLog().warn("attempting to set per-user meta-data on field that is not per-user: key=" + key + "; data=" + data + "; object=" + target + "; user=" + user);
			return;
		}

		// For a multi-value field this map is never filled, so every call for such a field takes
		// this branch and replaces the user's whole set.
		Map<Integer, MetaDataValue> map = mapPerUserValues.get(key);
		if( map == null ) {
			if( isMultiValueField(field) ) {
				if (!(data instanceof Set<?>)) {
					throw new IllegalArgumentException("Field " + field.getTitle() + " requires a Set<Integer>.");
				}
	
				// remove any existing values
				Map<Integer, Set<MetaDataValue>> setMap = mapPerUserSetValues.get(key);
				// The map is created here because the constructor may have stored null for a field
				// with no values.
				if( setMap == null ) {
					setMap = new HashMap<Integer, Set<MetaDataValue>>();
					mapPerUserSetValues.put(key, setMap);
				}
				Set<MetaDataValue> currentValues = setMap.get(userId);
				boolean isNew = currentValues == null;
	
				if (!isNew) {
					for (MetaDataValue v : currentValues) {
						v.delete();
					}
				}
	
				Set<MetaDataValue> valueSet = getEngine().metaDataValuesSetCreate(field, target, user, (Set<Integer>) data, isNew);
				setMap.put(userId, valueSet);
			} else {
				MetaDataValue value = getEngine().metaDataValueCreate(field, target, data, user);
				// A per-user field loaded with no values has a null map, so the first value for
				// any user starts a new map here.
				map = new HashMap<Integer, MetaDataValue>();
				map.put(userId, value);
				mapPerUserValues.put(key, map);
			}
			
			if (target == null) {
				getEngine().purgeMetaDataCaches();
			}
			
			return;
		}
		
		// A user with no value yet gets a new one. An existing value is written only when it
		// differs by equals.
		MetaDataValue value = map.get(userId);
		if(value == null){
			value = getEngine().metaDataValueCreate(field, target, data, user);
			map.put(userId, value);

			if (target == null) {
				getEngine().purgeMetaDataCaches();
			}
		}
		else if(!value.getValue().equals(data)){
			// update the value
			value.setValue(data);
			
			if (target == null) {
				getEngine().purgeMetaDataCaches();
			}
		}
	}

	/**
	 * Checks whether the given meta-data field holds a set of values (1:n).
	 */
	private boolean isMultiValueField(MetaDataDescription field) {
		// Only the underlying type decides. Any field type that maps to INTEGER_SET is kept in
		// mapSetValues or mapPerUserSetValues.
		return UnderlyingType.get(field.getType()) == UnderlyingType.INTEGER_SET;
	}

	/**
	 * Retrieves the meta-data as a generic object.
	 * @return The String value of the object, or null.
	 * @param key The name of the meta-data field.
	 */
	public final String getObjectAsString(String key) {
		return ObjectUtils.toString(getObject(key), (String) null);
	}
	
	public final String getObjectAsString(User user, String key) {
		return ObjectUtils.toString(getPerUserObject(key, user), (String) null);
	}

	/**
	 * Retrieves a string meta-data value.
	 * @return The String value of the meta-data, or null.
	 * @param key The name of the meta-data field.
	 */
	public final String getString(String key) {
		return (String) getObject(key);
	}
	
	public final String getString(User user, String key) {
		return (String) getPerUserObject(key, user);
	}

 	/**	 
	 * Retrieves a string meta-data value, using the specified default in case the value is not set.
	 * @return The String value of the meta-data, or the default if none set
	 * @param key The name of the meta-data field.
	 * @param defaultValue Returns this if the value of this meta-data is not set.
	 */
	public final String getString(String key, String defaultValue) {
		String str = getString(key);
		if (str == null) {
			return defaultValue;
		} else {
			return str;
		}
	}
	
	/**
	 * Retrieves a string meta-data value for the given user, using <code>defaultValue</code> if none found
	 */
	public final String getString(User user, String key, String defaultValue){
		String str = getString(user, key);
		if(str == null) return defaultValue;
		else return str;
	}
	
	/**
	 * Sets a string meta-data value.
	 * @param key The name of the meta-data field.
	 * @param data The String value to store.
	 */
	public final void setString(String key, String data) {
		setObject(key, data);
	}
	
	/**
	 * Sets a string meta-data value for the given specified user.
	 * @param key The name of the meta-data field.
	 * @param user The user for which to set the value, <code>null</code> for global meta-data
	 * @param data The String value to store.
	 */
	public final void setString(User user, String key, String data){
		setPerUserObject(key, data, user);
	}

	/**
	 * Retrieves a character meta-data value.  A character value is generally used to store something like the first letter of a longer string.
	 * @return The Character value of the meta-data, or null if not found.
	 * @param key The name of the meta-data field.
	 */
	final public Character getCharacter(String key) {
		return (Character) getObject(key);
	}

	/**
	 * Retrieves a character meta-data value for a specified user.
	 * @param key The name of the meta-data field.
	 */
	final public Character getCharacter(User user, String key) {
		return (Character) getPerUserObject(key, user);
	}
	
	/**
	 * Retrieves a character meta-data value.  A character value is generally used to store something like the first letter of a longer string.
	 * @return The char value of the meta-data, or ? if not found.
	 * @param key The name of the meta-data field.
	 */
	final public char getChar(String key) {
		Character result = getCharacter(key);
		if (result == null) {
			// '?' is returned when nothing is stored and there is no default.
			return '?';
		} else {
			return result.charValue();
		}
	}
 	
 	/**
 	 * Retrieves a character meta-data value for a specific user.
 	 * @return The char value of the meta-data, or ? if not found.
 	 */
 	final public char getChar(User user, String key) {
		Character result = getCharacter(user, key);
		if (result == null) {
			return '?';
		} else {
			return result.charValue();
		}
	}

	/**
	 * Sets a character meta-data value.
	 * @param key The field name.
	 * @param data The character value to store.
	 */
	final public void setCharacter(String key, Character data) {
		setObject(key, data);
	}

	/**
	 * Sets a character meta-data value for a specific user.
	 * @param key The field name.
	 * @param data The character value to store.
	 */
	final public void setCharacter(User user, String key, Character data) {
		setPerUserObject(key, data, user);
	}

	/**
	 * Sets a character meta-data value.
	 * @param key The field name.
	 * @param data The character value to store.
	 */
	final public void setChar(String key, char data) {
		setCharacter(key, Character.valueOf(data));
	}

	/**
	 * Sets a character meta-data value for a specific user.
	 * @param key The field name.
	 * @param data The character value to store.
	 */
	final public void setChar(User user, String key, char data) {
		setCharacter(user, key, Character.valueOf(data));
	}

	/**
	 * Retrieves an integer meta-data value.
	 * @return The Integer value of the meta-data, or null.
	 * @param key The name of the meta-data field.
	 */
	final public Integer getInteger(String key) {
		return (Integer)getObject(key);
	}
	
	/**
	 * Retrieves an integer meta-data value for a specific user.
	 * @param key The name of the meta-data field.
	 */
	final public Integer getInteger(User user, String key) {
		return (Integer)getPerUserObject(key, user);
	}
	
	/**
	 * Retrieves an integer meta-data value.
	 * @return The value of the integer stored, or -1 if it is not set.
	 * @param key The name of the meta-data field.
	 */
	final public int getInt(String key) {
		// -1 stands for not set, so a stored -1 cannot be told apart from a missing value.
		return getInt(key, -1);
	}

	/**
	 * Retrieves an integer meta-data value for a specific user.
	 * @return The value of the integer stored, or -1 if it is not set.
	 * @param key The name of the meta-data field.
	 */
	final public int getInt(User user, String key) {
		// As above, -1 stands for no value for this user.
		return getInt(user, key, -1);
	}
	
	/**
	 * Retrieves an int meta-data value, using the specified default in case the value is not set.
	 * @param key The name of the meta-data field.
	 * @param defaultValue returns this if the value for the given meta-data is not set. 
	 */
	final public int getInt(String key, int defaultValue) {
		Integer result = getInteger(key);
		if (result == null) {
			return defaultValue;
		} else {
			return result.intValue();
		}
	}	

	/**
	 * Retrieves an int meta-data value for a particular user , using the specified default in case the value is not set.
	 * @param key The name of the meta-data field.
	 * @param defaultValue returns this if the value for the given meta-data is not set. 
	 */
	final public int getInt(User user, String key, int defaultValue) {
		Integer result = getInteger(user, key);
		return result == null ? defaultValue : result.intValue();
	}

	/**
	 * Sets an integer meta-data value.
	 * @param key The name of the meta-data field.
	 * @param data The value of the integer to store.
	 */
	final public void setInteger(String key, Integer data) {
		setObject(key, data);
	}

	/**
	 * Sets an integer meta-data value for a specific user.
	 * @param key The name of the meta-data field.
	 * @param data The value of the integer to store.
	 */
	final public void setInteger(User user, String key, Integer data) {
		setPerUserObject(key, data, user);
	}
	
	/**
	 * Sets an integer meta-data value.
	 * @param key The name of the meta-data field.
	 * @param value The value of the integer to store.
	 */
	final public void setInt(String key, int value) {
		setObject(key, Integer.valueOf(value));
	}
	
	final public void setInt(User user, String key, int value) {
		setPerUserObject(key, Integer.valueOf(value), user);
	}
	
	/**
	 * Returns the ID of the selection.
	 */
	final public Integer getSelect(String key) {
		return getInteger(key);
	}

	/**
	 * Returns the ID of the selection for a given user.
	 * @param key The name of the meta-data field.
	 */
	final public Integer getSelect(User user, String key) {
		return getInteger(user, key);
	}
	
	/**
	 * Returns the selected item object, or null if no selection has been made.
	 */
	final public IDropDownItem getSelectItem(String key) {
		Integer valueId = getSelect(key);

		// if no value selected, return null
		MetaDataSelectItem itemDesc = getEngine().loadEngineObjectById(MetaDataSelectItem.class, valueId);
		if (itemDesc == null) {
			return null;
		} else {
			return itemDesc;
		}
	}

	/**
	 * Returns the selected item object, or null if no selection has been made.
	 */
	final public IDropDownItem getSelectItem(User user, String key) {
		Integer valueId = getSelect(user, key);

		// if no value selected, return null
		MetaDataSelectItem itemDesc = getEngine().loadEngineObjectById(MetaDataSelectItem.class, valueId);
		if (itemDesc == null) {
			return null;
		} else {
			return itemDesc;
		}
	}

	/**
	 * Returns the selected drop down value items for the given key.
	 * Always returns a collection, even with single values.
	 */
	final public Set<IDropDownItem> getMultiSelectItems(String key) {
		return helperGetMultiSelectItems(key, new Lambda<IDropDownItem, String>() {
			@Override
			public IDropDownItem f(String key) {
				return getSelectItem(key);
			}
		}, new Lambda<Set<Integer>, String>() {
			@Override
			public Set<Integer> f(String key) {
				return getIntegerSet(key);
			}
		});
	}

	/**
	 * Returns the selected drop down value items for the given key.
	 * Always returns a collection, even with single values.
	 */
	final public Set<IDropDownItem> getMultiSelectItems(User user, String key) {
		return helperGetMultiSelectItems(key, new Lambda<IDropDownItem, String>() {
			@Override
			public IDropDownItem f(String key) {
				return getSelectItem(user, key);
			}
		}, new Lambda<Set<Integer>, String>() {
			@Override
			public Set<Integer> f(String key) {
				return getIntegerSet(user, key);
			}
		});
	}
	
	/**
	 * Helper method for the public getMultiSelectItems methods.
	 */
	final private Set<IDropDownItem> helperGetMultiSelectItems(String key, Lambda<IDropDownItem, String> getStandardSelectValue, Lambda<Set<Integer>, String> getMultiSelectValues) {
		final MetaDataDescription field = getField(key);

		if (field == null) {
			// An unknown title, or a field that is neither SELECTION nor MULTI_SELECTION, gives
			// null. A selection field with nothing chosen gives an empty set.
			return null;
		} else {
			if (field.getType() == Type.SELECTION) {
				final IDropDownItem item = getStandardSelectValue.f(key);
				// A single selection is wrapped in a set so callers can treat both field types
				// alike.
				if (item == null) return Collections.emptySet();
				else return Collections.singleton(item);
			} else if (field.getType() == Type.MULTI_SELECTION) {

				Set<Integer> itemIds = getMultiSelectValues.f(key);
				if (itemIds == null) {
					return Collections.emptySet();
				}

				// normal case - return the set of items
				if (itemIds.isEmpty()) {
					return Collections.emptySet();
				} else {
					// Twice the expected size keeps the set under the default 0.75 load factor, so
					// it does not grow while being filled.
					Set<IDropDownItem> result = new HashSet<IDropDownItem>(itemIds.size() * 2);
					for (Integer itemId : itemIds) {
						// Ids that no longer load as items are dropped, so the result can be
						// smaller than the stored set of ids.
						MetaDataSelectItem itemDesc = getEngine().loadEngineObjectById(MetaDataSelectItem.class, itemId);
						if (itemDesc != null) {
							result.add(itemDesc);
						}
					}

					return result;
				}
			} else return null;
		}
	}

	final public void setMultiSelectItems(final String key, Collection<? extends IDropDownItem> items) {
		helperSetMultiSelectItems(key, items, new Lambda<Void, IDropDownItem>() {
			@Override
			public Void f(IDropDownItem item) {
				setSelectItem(key, item);
				return null;
			}
		}, new Lambda<Void, Set<Integer>>() {
			@Override
			public Void f(Set<Integer> itemIds) {
				setIntegerSet(key, itemIds);
				return null;
			}
		});
	}

	/**
	 * Sets the selected drop down value items for the given key.
	 */
	final public void setMultiSelectItems(final User user, final String key, Collection<? extends IDropDownItem> items) {
		helperSetMultiSelectItems(key, items, new Lambda<Void, IDropDownItem>() {
			@Override
			public Void f(IDropDownItem item) {
				setSelectItem(user, key, item);
				return null;
			}
		}, new Lambda<Void, Set<Integer>>() {
			@Override
			public Void f(Set<Integer> itemIds) {
				setIntegerSet(user, key, itemIds);
				return null;
			}
		});
	}

	/**
	 * Helper method for the public setMultiSelectItems methods.
	 */
	final private void helperSetMultiSelectItems(final String key, Collection<? extends IDropDownItem> items, Lambda<Void, IDropDownItem> setSingleValueSelection, Lambda<Void, Set<Integer>> setMultiValueSelection) {
		final MetaDataDescription field = getField(key);

		if (field == null) {
			throw new IllegalArgumentException("setMultiSelectItems(" + key + "): field does not exist");
		} else {
			if (field.getType() == Type.SELECTION) {
				// A SELECTION field takes at most one item. An empty collection clears it, because
				// a null item maps to id 0 and setSelect unsets on 0.
				if (items.size() == 0) {
					setSingleValueSelection.f(null);
				} else if (items.size() == 1) {
					setSingleValueSelection.f(SmartBearUtils.getFirstObject(items));
				} else {
					throw new IllegalArgumentException("setMultiSelectItems(" + key + "): field is of type: " + field.getType() + "; " + items.size() + " items were supplied");
				}
			} else if (field.getType() == Type.MULTI_SELECTION) {
				// build a unique set of item IDs
				Set<Integer> itemIds = new HashSet<Integer>(items.size() * 2);
				for (IDropDownItem item : items) {
					int id = getDropDownValueAsId(item);
					// Ids of 0 or less are dropped, and duplicate ids collapse in the set.
					if (id > 0) {
						itemIds.add(id);
					}
				}

				// normal case - set the set of item values
				setMultiValueSelection.f(itemIds);
			} else {
				throw new IllegalArgumentException("setMultiSelectItems(" + key + "): field is of type: " + field.getType());
			}
		}
	}

	/**
	 * Sets the ID of the selection.
	 * To clear the value, set it to 0.
	 */
	final public void setSelect(String key, Integer value) {
		// Null, 0 and negative ids all clear the field instead of storing a value.
		if (value == null || value.intValue() <= 0) {
			unset(key);
		} else {
			setInteger(key, value);
		}
	}

	/**
	 * Sets the ID of the selection for a particular user.
	 * To clear the value, set it to 0.
	 */
	final public void setSelect(User user, String key, Integer value) {
		if (value == null || value.intValue() <= 0) {
			unset(user, key);
		} else {
			setInteger(user, key, value);
		}
	}

	/**
	 * Sets the selected item on the MetaDataObject.
	 * To clear the value, either call this with null or use the unset method.
	 * @param key The meta-data field name.
	 * @param item The value to set.
	 */
	final public void setSelectItem(String key, IDropDownItem item) {
		setSelect(key, getDropDownValueAsId(item));
	}

	final public void setSelectItem(User user, String key, IDropDownItem item) {
		setSelect(user, key, getDropDownValueAsId(item));
	}

	/**
	 * Translates the value string into an ID.
	 * <ul>
	 * <li>The value needs to already be converted into a string representation (if not already a string).
	 * <li>The ID returned is assumed to be the integer representation of the string.
	 * </ul>
	 */
	public static Integer getDropDownValueAsId(String item) {
		// Callers read 0 as no selection: setSelect unsets on it and setMultiSelectItems drops it.
		return NumberUtils.parseInteger(item, 0);
	}

	/**
	 * This is a helper method to translate a drop-down item's value into an integer value.
	 * This externalizes the information on how IDropDownItem values have been done - we encode values as integer.
	 */
	public static Integer getDropDownValueAsId(IDropDownItem item) {
		if (item == null) {
			return 0;
		} else {
			return getDropDownValueAsId(item.getValue());
		}
	}
	
	
	/**
	 * Sets an Enum to be used to persist a setting, where the simple class name is used as key and the enum name is used as value.
	 * @param e the enum value, if this is <code>null</code>, nothing will be set.
	 */
	public void setEnum(Enum<? extends Enum<?>> e){
		// The key is only the simple class name, so enums with the same simple name in different
		// packages share one field. A null enum leaves any stored value as it is.
		if(e != null) setString(e.getDeclaringClass().getSimpleName(), e.name());
	}
	
	/**
	 * Gets an enum from a meta-data value that was stored using {@link #setEnum(Enum)}.
	 * @param defaultValue used to find the enum class and as a default value
	 * @return the result
	 */
	public<T extends Enum<T>> T getEnum(T defaultValue){
		// defaultValue must not be null, since its class names the field. getDeclaringClass gives
		// the enum type even for constants that have their own body.
		Class<T> clazz = defaultValue.getDeclaringClass();
		String value = getString(clazz.getSimpleName());
		try {
			if(value == null) return defaultValue;
			return Enum.valueOf(clazz, value);
		} catch (IllegalArgumentException e) {
	        // A stored name that matches no constant of the enum is logged, and the default is
	        // returned.
	        getEngine().getLog().error(e);
	        return defaultValue;
        }
	}


	final public Set<Integer> getIntegerSet(String key) {
		return (Set<Integer>) getObject(key);
	}

	/**
	 * Retrieves a set of integers meta-data value for a specific user.
	 * @param key The meta-data field.
	 */
	final public Set<Integer> getIntegerSet(User user, String key) {
		return (Set<Integer>) getPerUserObject(key, user);
	}
	
	/**
	 * Sets a set of integers as meta-data value.
	 * @param key The name of the meta-data field.
	 * @param value The set of integers to store.
	 */
	final public void setIntegerSet(String key, Set<Integer> value) {
		setObject(key, value);
	}

	/**
	 * Sets a set of integers as meta-data value for a specific user.
	 * @param user The user for which to set the meta-data, <code>null</code> for global meta-data
	 * @param key The name of the meta-data field.
	 * @param value The set of integers to store.
	 */
	final public void setIntegerSet(User user, String key, Set<Integer> value) {
		setPerUserObject(key, value, user);
	}

	/**
	 * Adds all the key-value pairs of this MetaDataObject to the given Map.
	 * @seealso #fromMap
	 */
	public final void toMap(Map<String, Object> map) {
		// getKeys lists every loaded field, so fields without a value are written too, with the
		// default from getObject or null.
		for (Iterator iter = getKeys().iterator(); iter.hasNext();) {
			String key = (String)iter.next();
			map.put(key, getObject(key));
		}
	}

	/**
	 * Sets the values in the map as MetaDataValues in this MetaDataObject.
	 * @param  map A Map containing meta-data names as keys and meta-data values as values.
	 * @seealso #toMap
	 */
	public final void fromMap(Map<String, ?> map) {
		for (Map.Entry<String, ?> pair : map.entrySet()) {
			String key = pair.getKey();
			Object rawValue = pair.getValue();

			// Each raw value goes through convertFrom of the field's underlying type before
			// setObject, so the Set check and the equals comparison there see the converted value.
			setObject(key, UnderlyingType.get(getField(key).getType()).convertFrom(rawValue));
		}
	}

	/**
	 * Creates a MetaDataObject that wraps the default values (if existent) of this MetaDataObject.
	 * If this MetaDataObject was created for defaults, the return value is null.
	 */
	public final MetaDataObject getDefaults() {
		if (defaults == null) {
			// Only an object with a target has defaults. A defaults object gets null here, which
			// stops the fallback in getObject after one level. The defaults object is built once
			// from the same fields and then kept.
			if (target != null) {
				defaults = MetaDataObject.createFromFields(getEngine(), fields, null);
			}
		}

		return defaults;
	}

	/**
	 * Copies this object's meta-data values into the target meta-data object.
	 * Note: This MetaDataObject must have been created from the fields of the target.
	 */
	public final void copyInto(MetaDataObject target) {
		List<MetaDataDescription> descriptions = getFields();

		for (MetaDataDescription description : descriptions) {
			// getObject falls back to defaults, so a default arrives on the target as an
			// explicitly stored value. Per-user values are not copied. The parameter target here
			// is the other MetaDataObject, not this object's target field.
			target.setObject(description.getTitle(), getObject(description.getTitle()));
		}
	}

	/**
	 * Visits the given metadata object with all active description objects, using all values that have been
	 * created for those fields.
	 */
	public void visit(IMetaDataVisitor visitor) {
		List<MetaDataDescription> descriptions = getFields();

		for (MetaDataDescription description : descriptions) {
			// Inactive descriptions are skipped, although their values stay loaded.
			if (description.isActive()) {
				description.visit(visitor, this);	
			}
		}
	}

	// The maps are keyed by the meta-data field title
	private final HashMap<String, MetaDataValue> mapValues = new HashMap<String, MetaDataValue>(); // Map of 1:1 meta-data values
	/**
	 * Keyed first by title, then by user id, with 0 for a null user. The inner map may be null for
	 * a field loaded without values.
	 */
	private final HashMap<String, Map<Integer, MetaDataValue>> mapPerUserValues = new HashMap<String, Map<Integer, MetaDataValue>>(); // Map of 1:1 per-user meta-data values
	private final HashMap<String, Set<MetaDataValue>> mapSetValues = new HashMap<String, Set<MetaDataValue>>(); // Map of 1:n meta-data values
	private final HashMap<String, Map<Integer, Set<MetaDataValue>>> mapPerUserSetValues = new HashMap<String, Map<Integer, Set<MetaDataValue>>>(); // Map of 1:n per-user meta-data values
	private final IEngineObject<?> target;
	private final List<MetaDataDescription> fields;
	/**
	 * Built lazily by getDefaults, and always null for a defaults object.
	 */
	private MetaDataObject defaults;
	private final Engine engine;
}
