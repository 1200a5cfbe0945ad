package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.client.IDropDownItem;
import com.welvitro.ccollab.datamodel.internal.DataValidator;
import com.welvitro.util.CompareUtils;
import com.welvitro.util.NumberUtils;
import com.welvitro.util.UtcDateUtils;
import org.apache.commons.lang3.ArrayUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang.StringUtils;

/**
 * 
 * <p>
 * Describes a meta data field.
 * <p>
 * Meta data fields are primarily defined by their type, title and description.
 */
public class MetaDataDescription
	extends EngineObjectBase <MetaDataDescription, MetaDataDescriptionData>
{
	/**
	 * Meta-data field types.
	 */
	public enum Type
	{
		/**
		 * The lower and upper numbers bound a field's minimum and maximum, and clampRange enforces
		 * them. For STRING, a maximum of 1000 becomes 255 and a minimum of -5 becomes 0.
		 */
		STRING				('S', 0, 255)							// 255 character string
		{
			@Override
			void accept( IMetaDataVisitor visitor,
					MetaDataDescription desc,
					MetaDataObject object)
			{
				visitor.visitStringCustomField( desc, object);	
			}
		},
		INTEGER				('I', MIN_DATABASE_INTEGER, MAX_DATABASE_INTEGER)			// 32-bit integer value
		{
			@Override
			void accept( IMetaDataVisitor visitor,
					MetaDataDescription desc,
					MetaDataObject object)
			{
				visitor.visitIntegerCustomField( desc, object);	
			}
		},
		CHARACTER			('C', 1, 1)							// Single character value
		{
			@Override
			void accept( IMetaDataVisitor visitor,
					MetaDataDescription desc,
					MetaDataObject object)
			{
				visitor.visitCharacterCustomField( desc, object);	
			}
		},
		/**
		 * Zero for both bounds means clampRange pins a HASH field's range to exactly 0..0.
		 */
		HASH				('H', 0, 0)							// Hash/string pointer
		{
			@Override
			void accept( IMetaDataVisitor visitor,
					MetaDataDescription desc,
					MetaDataObject object)
			{
				// nothing to visit for this type
			}
		},
		STRINGBIG			('T', 0, 4000)						// Large string (4000 max)
		{
			@Override
			void accept( IMetaDataVisitor visitor,
					MetaDataDescription desc,
					MetaDataObject object)
			{
				visitor.visitBigStringCustomField( desc, object);	
			}
		},
		DATE				('D', MIN_DATABASE_INTEGER, MAX_DATABASE_INTEGER)	// Date value (stored in UTC)
		{
			@Override
			void accept( IMetaDataVisitor visitor,
					MetaDataDescription desc,
					MetaDataObject object)
			{
				visitor.visitDateCustomField( desc, object);	
			}
		},
		SELECTION			('B', 0, MAX_DATABASE_INTEGER)		// Selection by id from defined Metadata items.
		{
			@Override
			void accept( IMetaDataVisitor visitor,
					MetaDataDescription desc,
					MetaDataObject object)
			{
				visitor.visitSelectionCustomField( desc, object);	
			}
		},
		TREE_SELECTION		('R', 0, MAX_DATABASE_INTEGER)		// Selection by id from a series of dependent drop-downs.
		{
			@Override
			void accept( IMetaDataVisitor visitor,
					MetaDataDescription desc,
					MetaDataObject object)
			{
				visitor.visitTreeSelectionCustomField( desc, object);
			}
		},
		MULTI_SELECTION		('M', 0, MAX_DATABASE_INTEGER)		// List of selections (as integer IDs)
		{
			@Override
			void accept( IMetaDataVisitor visitor,
					MetaDataDescription desc,
					MetaDataObject object)
			{
				visitor.visitMultiSelectionCustomField( desc, object);	
			}
		},
		INTEGER_SET			('L', 0, 0)						// Set of 32-bit integer values
		{
			@Override
			void accept( IMetaDataVisitor visitor,
					MetaDataDescription desc,
					MetaDataObject object)
			{
				// nothing to visit for this type
			}
		}
		;

		private final Character	letter;
		private final int		smallestMin;
		private final int		largestMax;

		/**
		 * Returns the database character equivalent of the type.
		 * 
		 * @return	The type character.
		 */
		public Character getDatabaseChar()
		{
			return letter;
		}
		
		/**
		 * Returns the smallest allowed value for the minimum value of this
		 * type (minimum data field size).
		 * 
		 * @return	The minimum allowed value.
		 */
		public int getSmallestMinimum()
		{
			return smallestMin;
		}
		
		/**
		 * Returning the largest allowed value for the maximum value of this
		 * type (maximum data field size).
		 * 
		 * @return	The maximum allowed value.
		 */
		public int getLargestMaximum()
		{
			return largestMax;
		}
		
		/**
		 * Gets the meta-data type from the database field character.
		 * 
		 * @param chr	The database character.
		 * @return		The meta-data type, or null if the character is not a valid type.
		 */
		public static Type fromDatabaseChar( Character chr)
		{
			// Linear scan over the constants. An unknown or null character gives null, so
			// callers of getType must allow for a null type.
			for (Type type : values())
				if (type.getDatabaseChar().equals( chr))
					return type;
			return null;
		}
		
		public String getLabel()
		{
			return StringUtils.capitalize( name().toLowerCase().replace( '_', ' '));
		}

		Type( Character letter, int smallestMin, int largestMax)
		{
			this.letter = letter;
			this.smallestMin = smallestMin;
			this.largestMax = largestMax;
		}

		// Visitor Pattern
		abstract void accept(IMetaDataVisitor visitor, MetaDataDescription desc, MetaDataObject object);
	}

	/**
	 * Underlying data types for the meta-data field types. These objects allow
	 * storing and retrieving generic data as well as containing convenience functions
	 * for converting from arbitrary Java object types to the given meta-data field
	 * value type.
	 */
	public static abstract class UnderlyingType<D extends MetaDataValueDataBase<D, ?>>
	{
		// must be initialized before the type constants below, which register themselves here
		private static List<UnderlyingType<?>> allTypes = new ArrayList<UnderlyingType<?>>();
		/**
		 * Declared before the type constants so it is already 0 when their constructors run.
		 * Declaration order then gives STRING 0, BIGSTRING 1, INTEGER 2, INTEGER_SET 3, CHARACTER
		 * 4, DATE 5.
		 */
		private static int staticIndex = 0;
		
		/**
		 * Returns a constant list containing all known data types.  This list will
		 * not be modifiable and most of the information in this list is centralized on
		 * this class.
		 */
		public static final List<UnderlyingType<?>> values()
		{
			return Collections.unmodifiableList( allTypes);
		}
		
		/**
		 * Converts from a generic object into the given type, as best as possible.
		 */
		public abstract Object convertFrom( Object data);
		
		/**
		 * String data type.
		 */
		public static final UnderlyingType<MetaDataValueStringData> STRING = new UnderlyingType<MetaDataValueStringData>(
				MetaDataValueStringData.class)
		{
			public String convertFrom( Object data)
			{
				if (null == data)
					return null;
				return data.toString();
			}
		};
		
		/**
		 * Big string data type.
		 */
		public static final UnderlyingType<MetaDataValueStringBigData> BIGSTRING = new UnderlyingType<MetaDataValueStringBigData>(
				MetaDataValueStringBigData.class)
		{
			public String convertFrom( Object data)
			{
				if (null == data)
					return null;
				return data.toString();
			}
		};
		
		/**
		 * Small integer data type.
		 */
		public static final UnderlyingType<MetaDataValueIntegerData> INTEGER = new UnderlyingType<MetaDataValueIntegerData>(
				MetaDataValueIntegerData.class)
		{
			public Integer convertFrom( Object data)
			{
				if (null == data)
					return null;
				// Other Number types are narrowed with intValue, which keeps only the low 32 bits.
				// 3.9 becomes 3. Anything else is parsed from its text.
				if (data instanceof Integer)
					return (Integer) data;
				if (data instanceof Number)
					return ((Number) data).intValue();
				return NumberUtils.parseInteger( data.toString(), 0);
			}
		};
		
		/**
		 * Integer set data type.
		 */
		@SuppressWarnings( "unchecked")
		public static final UnderlyingType<MetaDataValueIntegerData> INTEGER_SET = new UnderlyingType<MetaDataValueIntegerData>(
				MetaDataValueIntegerData.class)
		{
			public Set<Integer> convertFrom( Object data)
			{
				if (null == data)
					return null;
				// A single Number becomes a one-element set.
				if (data instanceof Number)
					return Collections.singleton( (Integer) INTEGER.convertFrom( data));
				if (data instanceof Collection)
				{
					Collection<?> values = (Collection<?>) data;
					// Capacity is twice the element count so the set does not rehash under the
					// default 0.75 load factor. Duplicates collapse, and null elements stay null
					// in the set.
					HashSet<Integer> ints = new HashSet<Integer>( values.size() * 2);
					for (Object value : values)
					{
						ints.add( (Integer) INTEGER.convertFrom( value));
					}
					return ints;
				}
				// Any other non-null type gives an empty set rather than null.
				return Collections.emptySet();
			}
		};
		
		/**
		 * Converts the given data object into a character, as best as possible.
		 */
		public static final UnderlyingType<MetaDataValueCharacterData> CHARACTER = new UnderlyingType<MetaDataValueCharacterData>(
				MetaDataValueCharacterData.class)
		{
			public Character convertFrom( Object data)
			{
				if (null == data)
					return null;
				if (data instanceof Character)
					return (Character) data;
				// Only the first character is kept, so "abc" becomes 'a'. Empty text becomes '?'.
				String str = data.toString();
				if (str.length() > 0)
					return str.charAt( 0);
				else
					return '?';	// invalid character
			}
		};
		
		/**
		 * Converts the given data object into a date, as best as possible.
		 */
		public static final UnderlyingType<MetaDataValueDateData> DATE = new UnderlyingType<MetaDataValueDateData>(MetaDataValueDateData.class)
		{
			public Date convertFrom( Object data)
			{
				if (null == data)
					return null;
				// Non-Date input is not parsed; any other non-null value yields the current UTC
				// time.
				if (data instanceof Date)
					return (Date) data;
				//return the current UTC time
				return UtcDateUtils.UTC();
			}
		};
		
		/**
		 * Returns the class of the self-described data model associated with this type.
		 */
		public Class<D> getDataModelValueClass()
		{
			return this.dataModelClass;
		}
		
		/**
		 * Creates and returns a new instance of the data model value object
		 * associated with this type.
		 */
		public D getDataModuleValueInstance()
		{
			try {
				// The data model class needs a public no-argument constructor. Every reflection
				// failure is rethrown as an AssertionError.
				return getDataModelValueClass().getConstructor().newInstance();
			} catch (IllegalAccessException e) {
				throw new AssertionError( "unable to create data model object: " + e.getMessage());
			} catch (InvocationTargetException e) {
				throw new AssertionError( "unable to create data model object: " + e.getMessage());
			} catch (NoSuchMethodException e) {
				throw new AssertionError( "unable to create data model object: " + e.getMessage());
			} catch (InstantiationException e) {
				throw new AssertionError( "unable to create data model object: " + e.getMessage());
			}
		}
		
		private final Class<D> dataModelClass;
		public final int index;
		
		private UnderlyingType( Class<D> data)
		{
			this.dataModelClass = data;
			// Each instance takes the next index and registers itself, so values() lists types in
			// declaration order.
			index = staticIndex++;
			allTypes.add( this);
		}
		
		/**
		 * Returns the underlying type associated with the given meta-data field
		 * type.
		 */
		static public UnderlyingType get( Type type)
		{
			// Several field types share storage: HASH and SELECTION use INTEGER, and
			// MULTI_SELECTION uses INTEGER_SET. INTEGER_SET uses the same data model class as
			// INTEGER.
			switch (type)
			{
				case STRING			: return STRING;
				case INTEGER		: return INTEGER;
				case CHARACTER		: return CHARACTER;
				case HASH			: return INTEGER;
				case STRINGBIG		: return BIGSTRING;
				case DATE			: return DATE;
				case SELECTION		: return INTEGER;
				case TREE_SELECTION	: return INTEGER;
				case MULTI_SELECTION: return INTEGER_SET;
				case INTEGER_SET	: return INTEGER_SET;
				default				: throw new RuntimeException( "Unrecognized MetaDataDescription type");
			}
		}
	}
	
	//============================================================
	// Statics
	//============================================================
	
	public static final MetaDataDescription[] EMPTY_ARRAY = new MetaDataDescription[0];
	
	/** When a meta data field is made inactive, set its sequence number to this value (highest ever allowed). */
	public static final int INACTIVE_SEQ = 99999;
	
	/**
	 * One shared instance, also used as the validator for the perUser column in
	 * MetaDataDescriptionData.
	 */
	public static final DataValidator PER_USER_DATA_VALIDATOR = new DataValidator( 1, 1).setSince( 601); 
	
	/**
	 * These values fit inside a 32-bit int. They are the bounds for INTEGER and DATE and the
	 * default range of a new field.
	 */
	static final Integer MIN_DATABASE_INTEGER = -2000000000;
	static final Integer MAX_DATABASE_INTEGER = 2000000000;
	
	//============================================================
	// Construction
	//============================================================
	
	public MetaDataDescription( Engine engine, MetaDataDescriptionData data)
	{
		super( engine, data);
	}
	
	//============================================================
	// Overrides
	//============================================================
	
	@Override
	public String toString()
	{
		return "MDD #" + getId() + ": " + getTitle() + ":" + getSequenceNumber();
	}
	
	/**
	 * Order is category, then sequence number, then title, then id. Inactive fields (sequence
	 * 99999) therefore sort after active ones in the same category. The id keeps distinct fields
	 * from comparing equal.
	 */
	@Override
	public int compareTo( MetaDataDescription m)
	{
		int	cmp = getCategory().compareTo( m.getCategory());
		
		if (cmp == 0)
			if ((cmp = CompareUtils.compare( getSequenceNumber(), m.getSequenceNumber())) == 0)
				if ((cmp = getTitle().compareTo( m.getTitle())) == 0)
					cmp = getId().compareTo( m.getId());
		return cmp;
	}
	
	@Override
	protected void deleteParts()
	{
		// ensure all meta data related data is cleared first, before we delete it ourselves:
		getEngine().purgeMetaDataCaches();
	}
	
	//============================================================
	// Interface
	//============================================================
	
	/**
	 * Returns whether this meta data field is active.  Inactive fields are ones
	 * that are older and may no longer be intended for use.  Inactive fields
	 * should be treated as if they don't exist for the most part, but they may
	 * still be seen in legacy data.
	 * 
	 * @return	true if the meta data field is still active.
	 * 
	 * @see #makeInactive()
	 */
	public boolean isActive()
	{
		// Only the exact value INACTIVE_SEQ marks a field inactive, so setting the sequence to
		// 99999 by any route deactivates it.
		return getSequenceNumber() != INACTIVE_SEQ;
	}
	
	/**
	 * Returns the category of the metadata field.  This isn't really used
	 * within the native UI.  It is needed for the custom field sets used by
	 * the exporter.
	 * 
	 * @return	The category of the field.
	 */
	public String getCategory()
	{
		return data.category;
	}
	
	/**
	 * Gets the meta-data field title.  This title is used in all interfaces as
	 * the field's label.
	 * 
	 * @return	The meta-data field title.
	 */
	public String getTitle()
	{
		return data.title;
	}
	
	/**
	 * Sets and updates in the Engine the meta-data field title.
	 * 
	 * @param title		The new field title.
	 */
	public void setTitle( String title)
	{
		// A null title is ignored. A real change purges the meta-data caches so they drop the old
		// title.
		if (title != null)
		{
			data.title = title;
			getEngine().purgeMetaDataCaches();
		}
	}
	
	/**
	 * Gets the meta-data field description text.
	 * 
	 * @return	The meta-data field description.
	 */
	public String getDescription()
	{
		return data.description;
	}
	
	/**
	 * Sets the meta-data field description.
	 * 
	 * @param desc	The new description of the meta-data field.
	 */
	public void setDescription( String desc)
	{
		// A null description is ignored. Unlike the title, this change does not purge the caches.
		if (desc != null)
		{
			data.description = desc;
		}
	}
	
	/**
	 * Returns the sequence number of this meta data field.  Meta data fields are always
	 * ordered by this number.  Generally the number starts at 1 and each successively
	 * added meta data field gets the next higher number.  When user removes a meta data
	 * field, the field is left inactive.  All inactive
	 * fields have a sequence number of {@link #INACTIVE_SEQ}.
	 * 
	 * @return	The sequence number of the meta data field.
	 */
	public int getSequenceNumber()
	{
		return data.seq;
	}
	
	/**
	 * Sets and updates in the engine the sequence number of this meta data field.
	 * 
	 * @param seq	The new sequence number.
	 */
	public void setSequenceNumber( int seq)
	{
		data.seq = seq;
		// Caches are purged after every change so they do not keep the old sequence. This is also
		// how makeInactive takes effect.
		getEngine().purgeMetaDataCaches();
	}
	
	/**
	 * Marks this meta data field as inactive.  Inactive meta data fields should
	 * be treated as if they don't exist, except for legacy data that may still
	 * exist in the database.  Therefore this method effectively deletes the field.
	 */
	public void makeInactive()
	{
		setSequenceNumber( INACTIVE_SEQ);
	}
	
	/**
	 * Returns the type of the meta data field.  The type defines the type of
	 * data the field stores and what kinds of custom operations may be done
	 * on the data.
	 * 
	 * @return	The type of the meta-data field (e.g., string).
	 */
	public static final Class<?> DATA_CLASS = MetaDataDescriptionData.class;

	public Type getType()
	{
		// Returns null when the stored character matches no Type.
		return Type.fromDatabaseChar( data.type);
	}
	
	/**
	 * Returns the target type of this meta data field.  Not all meta data
	 * fields apply to all data objects, therefore the field is associated
	 * with one particular object through this target value.  This value is
	 * initialized when the meta-data field is created and should not be
	 * modified later.
	 * 
	 * @return	The meta-data field's target type (e.g. Document).
	 */
	public Class<? extends EngineObjectBase<?, ?>> getTargetType()
	{
		return MetaDataUtilities.fromTargetTypeString( data.targetType);
	}
	
	/**
	 * Returns the field's minimum value.  Minimum values typically define
	 * size limitations.
	 * 
	 * @return	The minimum value (e.g., minimum size).
	 * 
	 * @see #getType()
	 */
	public int getMinimum()
	{
		return data.min;
	}
	
	/**
	 * Sets the minimum value.
	 * 
	 * @param x	The new minimum value.  This value is clamped to valid ranges.
	 */
	public void setMinimum( int x)
	{
		data.min = x;
		// Clamping uses only the type's bounds. The clamped minimum is not checked against the
		// maximum.
		data.clampRange();
	}
	
	/**
	 * Returns the field's maximum value.  Like minimum values, maximum values
	 * usually define size constraints.
	 * 
	 * @return	The maximum value (e.g., maximum size).
	 * 
	 * @see #getType()
	 */
	public int getMaximum()
	{
		return data.max;
	}
	
	/**
	 * Sets the maximum value.
	 * 
	 * @param x	The new maximum value.  This value is clamped to valid ranges.
	 */
	public void setMaximum( int x)
	{
		data.max = x;
		data.clampRange();
	}
	
	/**
	 * A field needs a value when its stored minimum is above zero (e.g. a string of at least one
	 * character); no other stored setting asks for a value.
	 */
	public Boolean isRequired()
	{
		return getMinimum() > 0;
	}

	public boolean isPerUser()
	{
		// The field is per-user only when the stored flag equals Engine.CHAR_Y.
		return data.perUser.equals( Engine.CHAR_Y);
	}
	
	void setPerUser( boolean perUser)
	{
		data.perUser = perUser ? Engine.CHAR_Y : Engine.CHAR_N;
	}
	
	/**
	 * 	Meta-data field validation string.  This is, at this time, used only for string
	 * 	meta-data fields.  Any attempts to modify meta-data values through this field
	 * 	description (maybe via the native UI) will validate against this string.
	 * 
	 * @return	The validation string (e.g., a regular expression to match).
	 */
	public String getValidatorText()
	{
		return data.validator;
	}
	
	/**
	 * Sets the string validator for string meta data fields.
	 * 
	 * @param regex		The new validator string.
	 */
	public void setValidatorText( String regex)
	{
		// Null is stored as an empty string. A blank validator turns off the regex check in
		// validateInput.
		data.validator = regex == null ? "" : regex;
	}
	
	/**
	 * Tests input text and returns an error message if the text doesn't
	 * match the constraints of the meta data field.  Null is returned if
	 * the text is valid.  If the meta data field isn't a string field then
	 * obviously this test isn't too robust.
	 * 
	 * @param input		The input text to validate.
	 * @return			The error message if the text is invalid, or null if it is valid.
	 */
	public String validateValue( Object value)
	{
		// Only string values carry constraints (length and regular expression).
		return value instanceof String ? validateInput( (String) value) : null;
	}

	public String validateInput( String input)
	{
		// The length checks run before the regex, so a pattern is only tried on input within
		// range. With a maximum of 255, a 300-character input gets "maximum length is 255 ... you
		// supplied 300." Pattern.matches must match the whole input. A malformed pattern gives an
		// error message.
		if (input.length() > getMaximum())
			return "Data too long - maximum length is " + getMaximum() + " characters, you supplied " + input.length() + ".";
		else if (input.length() < getMinimum())
			return "Data too short - minimum length is " + getMinimum() + " characters, you supplied " + input.length() + ".";
		else if (!StringUtils.isBlank( getValidatorText()))
		{
			try
			{
				if (!Pattern.matches( getValidatorText(), input))
					return "Data must match this Java-style regular expression: " + getValidatorText();
			}
			catch (PatternSyntaxException e)
			{
				return "Field validator is not a valid Java-style regular expression: " + getValidatorText();
			}
		}
		
		return null;
	}	
	
	/**
	 * Gets drop-down items.  Only valid for meta-data fields of type {@link Type#SELECTION}.
	 * Returns all of the selections available for the field.
	 * 
	 * @param onlyActive	Whether only active selections should be returned.
	 * 
	 * @return	The list of selections.
	 */
	public List<? extends IDropDownItem> getDropDownItems( boolean onlyActive)
	{
		return getDropDownMetaItems( onlyActive);
	}
	
	/**
	 * Same as {@link #getDropDownItems(boolean)} but returns them as MetaDataSelectItems.
	 * 
	 * @param onlyActive	Whether only active selection items should be returned.
	 * 
	 * @return	The list of selections.
	 * 
	 * @see #getDropDownItems(boolean)
	 */
	/**
	 * Maps the display name of each active drop-down item to its id.
	 */
	public java.util.Map<String, Integer> getDropDownDisplayValueIDs()
	{
		java.util.Map<String, Integer> ids = new java.util.LinkedHashMap<String, Integer>();
		for (MetaDataSelectItem item : getDropDownMetaItems( true))
			ids.put( item.getDisplayName(), item.getId());
		return ids;
	}

	public List<MetaDataSelectItem> getDropDownMetaItems( boolean onlyActive)
	{
		return getEngine().metaDataSelectItemsForField( this, onlyActive);
	}
	
	public static List<MetaDataDescription> getActiveItems( List<MetaDataDescription> metaData)
	{
		// Works on a copy, so the caller's list is left unchanged.
		ArrayList<MetaDataDescription> result = new ArrayList<MetaDataDescription>( metaData);
		Iterator<MetaDataDescription> iter = result.iterator();
		while (iter.hasNext()) {
			MetaDataDescription item = iter.next();
			if (!item.isActive())
				iter.remove();
		}
		return result;
	}
	
	public static MetaDataDescription[] getInactiveItems( MetaDataDescription[] metaData)
	{
		// Walks from the last index down to 0 so that removing index i does not shift elements not
		// yet visited. Only inactive items remain in the result.
		for (int i = metaData.length; i --> 0;)
			if (metaData[ i].isActive())
				metaData = ArrayUtils.remove( metaData, i);
		return metaData;
	}
	
	//============================================================
	// Internal API
	//============================================================
	
	/**
	 * Visitor pattern invocation.
	 * 
	 * @param visitor	Visitor (to call visit method).
	 * @param object	Object to pass along to visitor.
	 */
	public void visit( IMetaDataVisitor visitor, MetaDataObject object)
	{
		Type type = getType();
		type.accept( visitor, this, object);
	}
}
