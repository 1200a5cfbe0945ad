/*
 * Maps each kind of locator to a one-character code and converts locators between three forms: a
 * locator built from a stored locatable object, a string-keyed map, and a compact parameter string
 * whose first character is the code. Each constant supplies its own encoding. ANNOTATION, OVERALL
 * and DELETED carry no data and return a shared instance, while LABEL, LINE and COORDINATE carry
 * values. fromParameterStringHelper reads the leading character, resolves it through getFromCode,
 * then hands the whole string to that type's fromParameterString, so every encoding must start
 * with its own code. accept lets callers branch on the type through ILocatorTypeVisitor.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.collections.UnmodifiableFastFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public enum LocatorType
{
	/**
	 * The first character of an encoded locator parameter
	 * indicates the type of locator that is encoded.
	 */
	ANNOTATION('A', "Annotation") {
		@Override
		public <T> T accept(ILocatorTypeVisitor<T> visitor){ return visitor.visitAnnotation(); }

		@Override
        public ILocator createLocatorForLocatable(VersionLocatableEngineObjectBase<?, ?> locatable)
		{
			return AnnotationLocator.INSTANCE;
		}

		@Override
        public ILocator fromMap(Map<String, ?> map)
		{
			// An annotation locator carries no data, so it round-trips through an empty map, and
			// any entry at all means the map was built for another type.
			if( !map.isEmpty() ) throw new IllegalArgumentException( "Map does not appear to be compatible." );
			return AnnotationLocator.INSTANCE;
		}

		@Override
		public Map<String, ?> toMap(ILocator locator)
		{
			return Collections.emptyMap();
		}

		@Override
        public ILocator fromParameterString(String param)
		{
			// Only the exact string "A" is accepted, and the comparison is case-sensitive, so "a"
			// or "A1" throws.
			if( this.getCode().toString().equals( param ) ) return AnnotationLocator.INSTANCE;
			throw new IllegalArgumentException( "Parameter string not properly encoded annotation." );
		}

		@Override
		public String toParameterString(ILocator locator)
		{
			// The encoding is just the code, so the locator's contents are never read and only its
			// type is checked.
			if( locator.getType() != this ) throw new IllegalArgumentException( "Locator must be an annotation" );
			return this.getCode().toString();
		}



	},
	/**
	 * The first character of an encoded locator parameter
	 * indicates the type of locator that is encoded.
	 */
	OVERALL('O', "Overall") {
		@Override
		public <T> T accept(ILocatorTypeVisitor<T> visitor){ return visitor.visitOverall(); }

		@Override
        public ILocator createLocatorForLocatable(VersionLocatableEngineObjectBase<?, ?> locatable)
		{
			return OverallLocator.INSTANCE;
		}

		@Override
        public ILocator fromMap(Map<String, ?> map)
		{
			if( !map.isEmpty() ) throw new IllegalArgumentException( "Map does not appear to be compatible." );
			return OverallLocator.INSTANCE;
		}

		@Override
		public Map<String, ?> toMap(ILocator locator)
		{
			return Collections.emptyMap();
		}

		@Override
        public ILocator fromParameterString(String param)
		{
			// This uses the same scheme as ANNOTATION: the whole parameter must be exactly the
			// single code O.
			if( this.getCode().toString().equals( param ) ) return OverallLocator.INSTANCE;
			throw new IllegalArgumentException( "Parameter string not properly encoded overall locator." );
		}

		@Override
		public String toParameterString(ILocator locator)
		{
			if( locator.getType() != this ) throw new IllegalArgumentException( "Locator must be overall locator." );
			return this.getCode().toString();
		}
	},
	/**
	 * The first character of an encoded locator parameter
	 * indicates the type of locator that is encoded.
	 */
	DELETED('D', "Deleted") {
		@Override
		public <T> T accept(ILocatorTypeVisitor<T> visitor){ return visitor.visitDeleted(); }

		@Override
        public ILocator createLocatorForLocatable(VersionLocatableEngineObjectBase<?, ?> locatable)
		{
			return DeletedLocator.INSTANCE;
		}

		@Override
        public ILocator fromMap(Map<String, ?> map)
		{
			if( !map.isEmpty() ) throw new IllegalArgumentException( "Map does not appear to be compatible." );
			return DeletedLocator.INSTANCE;
		}

		@Override
		public ILocator fromParameterString(String param)
		{
			// Only the exact string "D" decodes, and it yields the shared DeletedLocator.INSTANCE
			// rather than a new object.
			if( this.getCode().toString().equals( param ) ) return DeletedLocator.INSTANCE;
			throw new IllegalArgumentException( "Parameter string not properly encoded deleted locator." );
		}

		@Override
		public Map<String, ?> toMap(ILocator locator)
		{
			return Collections.emptyMap();
		}

		@Override
		public String toParameterString(ILocator locator)
		{
			if( locator.getType() != this ) throw new IllegalArgumentException( "Locator must be deleted locator." );
			return this.getCode().toString();
		}
	},
	/**
	 * The first character of an encoded locator parameter
	 * indicates the type of locator that is encoded.
	 */
	LABEL('U', "Label") {
		@Override
		public <T> T accept(ILocatorTypeVisitor<T> visitor){ return visitor.visitLabel(); }

		@Override
        public ILocator createLocatorForLocatable(VersionLocatableEngineObjectBase<?, ?> locatable)
		{
			// The locatable's lineNumber field is used as the id of a LabeledLocation record, and
			// that record's label becomes the locator's value, so this performs an engine load.
			LabeledLocation ll = (LabeledLocation)locatable.getEngine().loadEngineObjectById( LabeledLocation.class, locatable.data.lineNumber );
			return new LabelLocator( ll.getLabel() );
		}

		private final String KEY_LABEL = "label";

		@Override
        public ILocator fromMap(Map<String, ?> map)
		{
			if( !map.containsKey( KEY_LABEL ) ) throw new IllegalArgumentException( "Map does not appear to be compatible. Missing " + KEY_LABEL );
			Object labelValue = map.get( KEY_LABEL );
			// A key that is present with a null value also fails this instanceof test, so a map
			// never yields a null label.
			if( !(labelValue instanceof String) ) throw new IllegalArgumentException( "Map does not appear to be compatible. " + KEY_LABEL + " is not a String." );

			return new LabelLocator( (String)labelValue );
		}

		@Override
		public Map<String, ?> toMap(ILocator locator)
		{
			if( !(locator instanceof LabelLocator) ) throw new IllegalArgumentException( "Incompatible locator type: " + locator.getClass().getName() );
			return Collections.singletonMap( KEY_LABEL, ((LabelLocator)locator).getLabel() );
		}

		// The label is any text after U, including an empty one. toParameterString URL-encodes it
		// and fromParameterString decodes it. These fields belong to this constant's own body,
		// which is why LINE and COORDINATE can declare fields with the same names.
		private final Pattern PARAM_ENCODING_PATTERN = Pattern.compile( "U(.*)" );
		private final String PARAM_ENCODING_FORMAT = "U{0}";

		@Override
		public String toParameterString(ILocator locator)
		{
			if( !(locator instanceof LabelLocator) ) throw new IllegalArgumentException( "Incompatible locator type: " + locator.getClass().getName() );
			LabelLocator ll = (LabelLocator)locator;
			try
			{
				// For example, the label "a b&c" encodes as "a+b%26c", giving "Ua+b%26c", and
				// decoding the part after U restores "a b&c".
				return MessageFormat.format( PARAM_ENCODING_FORMAT, URLEncoder.encode( ll.getLabel(), "UTF-8" ) );
			}
			catch (UnsupportedEncodingException e)
			{
				// Every Java platform is required to support UTF-8, so this branch is not expected
				// to run.
				throw new AssertionError( "UTF-8 encoding not supported." );
			}
		}

		@Override
        public ILocator fromParameterString(String param)
		{
			Matcher matcher = PARAM_ENCODING_PATTERN.matcher( param );
			// matches() requires the whole string to fit, and .* accepts any remainder, so only
			// the leading U is checked.
			if( matcher.matches() )
			{
				String label = matcher.group( 1 );
				try {
					return new LabelLocator( URLDecoder.decode(label, "UTF-8") );
				} catch (UnsupportedEncodingException e) {
					throw new AssertionError("UTF-8 encoding not supported.");
				}
			}
			else
			{
				throw new IllegalArgumentException( "Parameter is not compatible: " + param );
			}
		}
	},
	/**
	 * The first character of an encoded locator parameter
	 * indicates the type of locator that is encoded.
	 */
	LINE('L', "Line") {
		@Override
		public <T> T accept(ILocatorTypeVisitor<T> visitor){ return visitor.visitLine(); }

		@Override
        public ILocator createLocatorForLocatable(VersionLocatableEngineObjectBase<?, ?> locatable)
		{
			// The locatable's lineNumber is copied straight into the locator, with no engine load.
			return new LineLocator( locatable.data.lineNumber );
		}

		private final String KEY_LINE = "line";

		@Override
        public ILocator fromMap(Map<String, ?> map)
		{
			if( !map.containsKey( KEY_LINE ) ) throw new IllegalArgumentException( "Map does not appear to be compatible. Missing " + KEY_LINE );
			Object lineValue = map.get( KEY_LINE );
			// Only an Integer is accepted here, so a Long or a numeric String holding the same
			// value is rejected.
			if( !(lineValue instanceof Integer) ) throw new IllegalArgumentException( "Map does not appear to be compatible. " + KEY_LINE + " not an Integer: " + lineValue.getClass().getName() );

			return new LineLocator( (Integer)lineValue );
		}

		@Override
		public Map<String, ?> toMap(ILocator locator)
		{
			// This produces {"line": n}, which is the shape fromMap expects back.
			Map<String, Integer> result = new HashMap<String, Integer>();
			result.put( KEY_LINE, ((LineLocator)locator).getLineNumber() );
			return result;
		}

		private final Pattern PARAM_ENCODING_PATTERN = Pattern.compile( "L(\\d+)" );
		private final String PARAM_ENCODING_FORMAT = "L{0}";

		@Override
        public ILocator fromParameterString(String param)
		{
			Matcher matcher = PARAM_ENCODING_PATTERN.matcher( param );
			if( matcher.matches() )
			{
				// A digit run too long for an int makes parseInt throw NumberFormatException,
				// which is itself an IllegalArgumentException.
				return new LineLocator(Integer.parseInt(matcher.group(1), 10));
			}
			else
			{
				throw new IllegalArgumentException( "Parameter is not compatible: " + param );
			}
		}

		@Override
		public String toParameterString(ILocator locator)
		{
			if( !(locator instanceof LineLocator) ) throw new IllegalArgumentException( "Incompatible locator type: " + locator.getClass().getName() );
			// The number is turned into a String first because MessageFormat formats an Integer
			// with locale grouping separators, for example 12345 as "12,345", and the L(\d+)
			// pattern would then reject the result.
			return MessageFormat.format( PARAM_ENCODING_FORMAT, Integer.toString( ((LineLocator)locator).getLineNumber() ) );
		}

	},
	/**
	 * The first character of an encoded locator parameter
	 * indicates the type of locator that is encoded.
	 */
	COORDINATE('C', "Coordinate") {
		@Override
		public <T> T accept(ILocatorTypeVisitor<T> visitor){ return visitor.visitCoordinate(); }

		@Override
        public ILocator createLocatorForLocatable(VersionLocatableEngineObjectBase<?, ?> locatable)
		{
			// As with LABEL, lineNumber is used as an id, here of a PageCoordinate record that
			// supplies the page, x and y.
			PageCoordinate pc = (PageCoordinate)locatable.getEngine().loadEngineObjectById( PageCoordinate.class, locatable.data.lineNumber );
			return new CoordinateLocator( pc.getPage(), pc.getX(), pc.getY() );
		}

		private final String KEY_PAGE = "page";
		private final String KEY_X = "x";
		private final String KEY_Y = "y";

		@Override
        public ILocator fromMap(Map<String, ?> map)
		{
			// All three keys are checked before any value is read, so a missing key is reported
			// ahead of a value of the wrong type.
			if( !map.containsKey( KEY_PAGE ) ) throw new IllegalArgumentException( "Map does not appear to be compatible. Missing " + KEY_PAGE );
			if( !map.containsKey( KEY_X ) ) throw new IllegalArgumentException( "Map does not appear to be compatible. Missing " + KEY_X );
			if( !map.containsKey( KEY_Y ) ) throw new IllegalArgumentException( "Map does not appear to be compatible. Missing " + KEY_Y );

			Object pageValue = map.get( KEY_PAGE );
			if( !(pageValue instanceof Integer) ) throw new IllegalArgumentException( "Map does not appear to be compatible. " + KEY_PAGE + " not an Integer: " + pageValue.getClass().getName() );

			Object xValue = map.get( KEY_X );
			if( !(xValue instanceof Integer) ) throw new IllegalArgumentException( "Map does not appear to be compatible. " + KEY_X + " not an Integer: " + xValue.getClass().getName() );

			Object yValue = map.get( KEY_Y );
			if( !(yValue instanceof Integer) ) throw new IllegalArgumentException( "Map does not appear to be compatible. " + KEY_Y + " not an Integer: " + yValue.getClass().getName() );

			return new CoordinateLocator( (Integer)pageValue, (Integer)xValue, (Integer)yValue );
		}

		@Override
		public Map<String, ?> toMap(ILocator locator)
		{
			if( !(locator instanceof CoordinateLocator) ) throw new IllegalArgumentException( "Incompatible locator type: " + locator.getClass().getName() );
			// This builds a map with the page, x and y keys that fromMap reads, so toMap followed
			// by fromMap round-trips.
			Map<String, Integer> result = new HashMap<String, Integer>();
			result.put( KEY_PAGE, ((CoordinateLocator)locator).getPage() );
			result.put( KEY_X, ((CoordinateLocator)locator).getX() );
			result.put( KEY_Y, ((CoordinateLocator)locator).getY() );
			return result;
		}

		// The values come in the fixed order page, x, y, separated by the literal letters p, x and
		// y. For example, page 2 at x 10, y 300 encodes as "Cp2x10y300" and decodes back to (2,
		// 10, 300).
		private final Pattern PARAM_ENCODING_PATTERN = Pattern.compile( "Cp(\\d+)x(\\d+)y(\\d+)" );
		private final String PARAM_ENCODING_FORMAT = "Cp{0}x{1}y{2}";

		@Override
        public ILocator fromParameterString(String param)
		{
			Matcher matcher = PARAM_ENCODING_PATTERN.matcher( param );
			if( matcher.matches() )
			{
				return new CoordinateLocator(Integer.parseInt(matcher.group(1), 10), Integer.parseInt(matcher.group(2), 10), Integer.parseInt(matcher.group(3), 10));
			}
			else
			{
				throw new IllegalArgumentException( "Parameter is not compatible: " + param );
			}
		}

		@Override
		public String toParameterString(ILocator locator)
		{
			if( !(locator instanceof CoordinateLocator) ) throw new IllegalArgumentException( "Incompatible locator type: " + locator.getClass().getName() );
			CoordinateLocator c = (CoordinateLocator)locator;
			// Each value is passed as a String for the same reason as in LINE: an Integer argument
			// could gain grouping separators and then fail to match the pattern.
			return MessageFormat.format( PARAM_ENCODING_FORMAT, Integer.toString( c.getPage() ), Integer.toString( c.getX() ), Integer.toString( c.getY() ) );
		}
	};

	/**
	 * Builds the locator for a stored locatable object. LABEL and COORDINATE load a further engine
	 * object, LINE reads the locatable's own data, and the other three return a shared instance.
	 */
	public abstract ILocator createLocatorForLocatable(VersionLocatableEngineObjectBase<?, ?> locatable);

	public abstract ILocator fromMap(Map<String, ?> map);
	public abstract Map<String, ?> toMap(ILocator locator);
	public abstract ILocator fromParameterString(String param);
	/**
	 * Dispatches on the first character. For example, "Cp1x2y3" resolves C to COORDINATE, which
	 * then parses the full string including the C. Null or empty input is rejected before charAt
	 * is reached.
	 */
	public static ILocator fromParameterStringHelper(String param)
	{
		if( StringUtils.isEmpty( param ) ) throw new IllegalArgumentException( "Parameter string is empty." );
		char locatorTypeCode = param.charAt( 0 );
		// getFromCode can match a code regardless of case, but each type's own parser still checks
		// its prefix exactly, so "l5" finds LINE and is then rejected by its pattern.
		LocatorType locatorType = LocatorType.getFromCode( locatorTypeCode );
		if( locatorType == null ) throw new IllegalArgumentException( "Unknown LocatorType Code: " + locatorTypeCode );
		else return locatorType.fromParameterString( param );
	}
	public abstract String toParameterString(ILocator locator);

	/**
	 * Codes must be distinct because the lookup table is keyed by code, and a repeated code would
	 * leave only the later constant reachable through it.
	 */
	private final Character code;
	private final String displayName;
    private LocatorType(Character code, String displayName)
	{
		this.code = code;
		this.displayName = displayName;
	}

	public Character getCode()
	{
		return code;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public abstract <T> T accept(ILocatorTypeVisitor<T> visitor);

	/**
	 * The interface has one method per constant, so adding a constant means adding a method here
	 * and an accept override that calls it.
	 */
	public interface ILocatorTypeVisitor<T>
	{
		T visitCoordinate();
		T visitLine();
		T visitDeleted();
		T visitOverall();
		T visitAnnotation();
		T visitLabel();
	}

	/**
	 * The map is built in the enum's static initializer, which runs after all constants exist, so
	 * values() is complete here.
	 */
	private static final Map<Character, LocatorType> TYPES_BY_CODE = initializeTypesByCodeMap();

	public static LocatorType getFromCode(Character code)
	{
		// A hit here is an exact match on the code character.
		LocatorType result = TYPES_BY_CODE.get( code );
		if( result == null )
		{
			// fall back to a case-insensitive match of the code
			for( LocatorType type : LocatorType.values() )
			{
				// The first type whose code equals the given one, ignoring case, wins. If none
				// does, null is returned and callers must handle it, as fromParameterStringHelper
				// does.
				if( type.getCode().toString().equalsIgnoreCase( code.toString() ) )
				{
					result = type;
					break;
				}
			}
		}
		return result;
	}

	private static Map<Character, LocatorType> initializeTypesByCodeMap()
	{
		Map<Character, LocatorType> result = new HashMap<Character, LocatorType>();
		for( LocatorType type : LocatorType.values() )
		{
			result.put( type.getCode(), type );
		}
		return UnmodifiableFastFactory.unmodifiableMap( result );
	}
}
