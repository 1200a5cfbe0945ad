package com.welvitro.ccollab.datamodel;

import com.welvitro.collections.UnmodifiableFastFactory;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Collection of helpful methods and utilities for working with the various kinds of locator objects.
 *
 */
public enum LocatorType {

    /**
     * An enum constant that represents an {@link AnnotationLocator}.
     */
    ANNOTATION('A', "Annotation") {
        @Override
        public ILocator createLocatorForLocatable(VersionLocatableEngineObjectBase<?, ?> locatable) {
            // There's no data on the locatable that we need to store off for an ANNOTATION locator.
            return AnnotationLocator.INSTANCE;
        }

        @Override
        public ILocator fromMap(Map<String, ?> map) {
            // Only an empty map is accepted, which mirrors toMap. Any key at all is rejected.
            if (map.isEmpty()) {
                return AnnotationLocator.INSTANCE;
            }

            throw new IllegalArgumentException("Map does not appear to be compatible.");
        }

        @Override
        public Map<String, ?> toMap(ILocator locator) {
            // Since the ANNOTATION locator is the base annotation locator, there's no data we need to store off.
            return Collections.emptyMap();
        }

        @Override
        public ILocator fromParameterString(String param) {
            // The encoding is the bare code, "A". The match is case-sensitive, so "a" throws.
            if (getCode().toString().equals(param)) {
                return AnnotationLocator.INSTANCE;
            }

            throw new IllegalArgumentException("Parameter string not properly encoded annotation.");
        }

        @Override
        public String toParameterString(ILocator locator) {
            // Enum constants are singletons, so an identity comparison is enough here.
            if (locator.getType() != this) {
                throw new IllegalArgumentException("Locator must be an annotation");
            }

            return getCode().toString();
        }
    },

    /**
     * An enum constant that represent an {@link OverallLocator}.
     */
    OVERALL('O', "Overall") {
        @Override
        public ILocator createLocatorForLocatable(VersionLocatableEngineObjectBase<?, ?> locatable) {
            // There's no data on the locatable that we need to store off of for an OVERALL locator.
            return OverallLocator.INSTANCE;
        }

        @Override
        public ILocator fromMap(Map<String, ?> map) {
            if (map.isEmpty()) {
                return OverallLocator.INSTANCE;
            }

            throw new IllegalArgumentException("Map does not appear to be compatible.");
        }

        @Override
        public Map<String, ?> toMap(ILocator locator) {
            // An OVERALL locator carries no data, so there's nothing we need to store off.
            return Collections.emptyMap();
        }

        @Override
        public ILocator fromParameterString(String param) {
            if (getCode().toString().equals(param)) {
                return OverallLocator.INSTANCE;
            }

            throw new IllegalArgumentException("Parameter string not properly encoded overall locator.");
        }

        @Override
        public String toParameterString(ILocator locator) {
            if (locator.getType() != this) {
                throw new IllegalArgumentException("Locator must be overall locator.");
            }

            return getCode().toString();
        }
    },

    /**
     * An enum constant that represents a {@link DeletedLocator}.
     */
    DELETED('D', "Deleted") {
        @Override
        public ILocator createLocatorForLocatable(VersionLocatableEngineObjectBase<?, ?> locatable) {
            return DeletedLocator.INSTANCE;
        }

        @Override
        public ILocator fromMap(Map<String, ?> map) {
            if (map.isEmpty()) {
                return DeletedLocator.INSTANCE;
            }

            throw new IllegalArgumentException("Map does not appear to be compatible.");
        }

        @Override
        public ILocator fromParameterString(String param) {
            if(getCode().toString().equals(param)) {
                return DeletedLocator.INSTANCE;
            }

            throw new IllegalArgumentException("Parameter string not properly encoded deleted locator.");
        }

        @Override
        public Map<String, ?> toMap(ILocator locator) {
            return Collections.emptyMap();
        }

        @Override
        public String toParameterString(ILocator locator) {
            if (locator.getType() != this) {
                throw new IllegalArgumentException("Locator must be deleted locator.");
            }

            return getCode().toString();
        }
    },

    /**
     * An enum constant that represents a {@link com.welvitro.ccollab.datamodel.LineLocator}.
     */
    LINE('L', "Line") {
        // Map key and parameter format must stay stable, because values encoded earlier are
        // decoded with them.
        private final String KEY_LINE = "line";

        private final String PARAM_ENCODING_FORMAT = "L{0}";
        // Must stay the inverse of PARAM_ENCODING_FORMAT: line 12 encodes to "L12" and parses back
        // to 12. Only digits are matched, so negative numbers cannot round-trip.
        private final Pattern PARAM_ENCODING_PATTERN = Pattern.compile("L(\\d+)");

        @Override
        public ILocator createLocatorForLocatable(VersionLocatableEngineObjectBase<?, ?> locatable) {
            // The locatable's lineNumber field holds the line itself for this type.
            return new LineLocator(locatable.data.lineNumber);
        }

        @Override
        public ILocator fromMap(Map<String, ?> map) {
            if (!map.containsKey(KEY_LINE)) {
                throw new IllegalArgumentException("Map does not appear to be compatible. Missing " + KEY_LINE);
            }
            Object lineValue = map.get(KEY_LINE);
            // Only Integer is accepted. A Long or a numeric String is rejected even if its value
            // would fit.
            if (!(lineValue instanceof Integer)) {
                throw new IllegalArgumentException(
                        "Map does not appear to be compatible. line not an Integer: " + lineValue.getClass().getName());
            }

            return new LineLocator((Integer)lineValue);
        }

        @Override
        public Map<String, ?> toMap(ILocator locator) {
            HashMap<String, Integer> result = new HashMap<String, Integer>();
            // The cast relies on the caller passing a compatible locator, as the toMap contract
            // states.
            result.put(KEY_LINE, ((LineLocator)locator).getLineNumber());
            return result;
        }

        @Override
        public ILocator fromParameterString(String param) {
            Matcher matcher = PARAM_ENCODING_PATTERN.matcher(param);

            if(matcher.matches()) {
                // Too many digits for an int makes parseInt throw NumberFormatException, which is
                // an IllegalArgumentException like the other failures here.
                return new LineLocator(Integer.parseInt(matcher.group(1), 10));
            }

            throw new IllegalArgumentException("Parameter is not compatible: " + param);
        }

        @Override
        public String toParameterString(ILocator locator) {
            if (!(locator instanceof LineLocator)) {
                throw new IllegalArgumentException("Incompatible locator type: " + locator.getClass().getName());
            }

            // Formatting the number first keeps MessageFormat from inserting locale grouping.
            // Without it, 1234 would become "1,234" and fail the decode pattern.
            return MessageFormat.format(PARAM_ENCODING_FORMAT, Integer.toString(((LineLocator)locator).getLineNumber()));
        }
    },

    /**
     * An enum constant that represents a {@link CoordinateLocator}.
     */
    COORDINATE('C', "Coordinate") {
        private final String KEY_PAGE = "page";
        private final String KEY_X = "x";
        private final String KEY_Y = "y";

        private final String PARAM_ENCODING_FORMAT = "Cp{0}x{1}y{2}";
        // Example: page 2, x 100, y 250 encodes as "Cp2x100y250" and parses back to the same three
        // values.
        private final Pattern PARAM_ENCODING_PATTERN = Pattern.compile("Cp(\\d+)x(\\d+)y(\\d+)");

        @Override
        public ILocator createLocatorForLocatable(VersionLocatableEngineObjectBase<?, ?> locatable) {
            // For coordinates, the lineNumber field holds the id of a PageCoordinate rather than a
            // line.
            PageCoordinate pc = locatable.getEngine().pageCoordinateById(locatable.data.lineNumber);
            return new CoordinateLocator(pc.getPage(), pc.getX(), pc.getY());
        }

        @Override
        public ILocator fromMap(Map<String, ?> map) {
            // Keys are checked in the order page, x, y, so the message names the first one
            // missing.
            if (!map.containsKey(KEY_PAGE)) {
                throw new IllegalArgumentException("Map does not appear to be compatible. Missing " + KEY_PAGE);
            }
            if (!map.containsKey(KEY_X)) {
                throw new IllegalArgumentException("Map does not appear to be compatible. Missing " + KEY_X);
            }
            if (!map.containsKey(KEY_Y)) {
                throw new IllegalArgumentException("Map does not appear to be compatible. Missing " + KEY_Y);
            }

            Object pageValue = map.get(KEY_PAGE);
            if(!(pageValue instanceof Integer)) {
                throw new IllegalArgumentException("Map does not appear to be compatible. " + KEY_PAGE + " not an Integer: " + pageValue.getClass().getName());
            }
            Object xValue = map.get(KEY_X);
            if(!(xValue instanceof Integer)) {
                throw new IllegalArgumentException("Map does not appear to be compatible. " + KEY_X + " not an Integer: " + xValue.getClass().getName());
            }
            Object yValue = map.get(KEY_Y);
            if(!(yValue instanceof Integer)) {
                throw new IllegalArgumentException("Map does not appear to be compatible. " + KEY_Y + " not an Integer: " + yValue.getClass().getName());
            }

            return new CoordinateLocator((Integer)pageValue, (Integer)xValue, (Integer)yValue);
        }

        @Override
        public Map<String, ?> toMap(ILocator locator) {
            if (!(locator instanceof CoordinateLocator)) {
                throw new IllegalArgumentException("Incompatible locator type: " + locator.getClass().getName());
            }

            HashMap<String, Integer> result = new HashMap<String, Integer>();
            result.put(KEY_PAGE, ((CoordinateLocator)locator).getPage());
            result.put(KEY_X, ((CoordinateLocator)locator).getX());
            result.put(KEY_Y, ((CoordinateLocator)locator).getY());
            return result;
        }

        @Override
        public ILocator fromParameterString(String param) {
            Matcher matcher = PARAM_ENCODING_PATTERN.matcher(param);

            if(matcher.matches()) {
                return new CoordinateLocator(
                        Integer.parseInt(matcher.group(1), 10),
                        Integer.parseInt(matcher.group(2), 10),
                        Integer.parseInt(matcher.group(3), 10));
            }

            throw new IllegalArgumentException("Parameter is not compatible: " + param);
        }

        @Override
        public String toParameterString(ILocator locator) {
            if(!(locator instanceof CoordinateLocator)) {
                throw new IllegalArgumentException("Incompatible locator type: " + locator.getClass().getName());
            }

            CoordinateLocator c = (CoordinateLocator)locator;
            // Each value is converted with Integer.toString for the same reason as in LINE: locale
            // grouping would break the decode pattern.
            return MessageFormat.format(PARAM_ENCODING_FORMAT,
                    Integer.toString(c.getPage()),
                    Integer.toString(c.getX()),
                    Integer.toString(c.getY()));
        }
    };

    private final Character code;
    private final String displayName;

    private LocatorType(Character code, String displayName) {
        this.code = code;
        this.displayName = displayName;
    }

    /**
     * Creates an {@link ILocator} object based on the specified locatable.
     *
     * @param locatable {@link VersionLocatableEngineObjectBase} instance that represents the object that the returned
     *     locator is based on.
     *
     * @return an {@link ILocator} object based on the data in the specified locatable.
     */
    public abstract ILocator createLocatorForLocatable(VersionLocatableEngineObjectBase<?, ?> locatable);

    /**
     * Creates a locator object from a {@link Map} of <code>Object</code>s.
     *
     * @param map the Map from which to create the locator object.
     *
     * @throws IllegalArgumentException if the Map is not compatible with the specified LocatorType.
     *
     * @return a new locator object based on the specified map.
     */
    public abstract ILocator fromMap(Map<String, ?> map);

    /**
     * Creates a {@link Map} of <code>Object</code>s that are necessary to create a locator object from the specified
     * locator. It is assumed that the specified locator object is compatible with the calling LocatorType.
     *
     * @param locator the locator object from which to create the Map.
     *
     * @return The Map of the necessary info to be able to recreate a locator object.
     */
    public abstract Map<String, ?> toMap(ILocator locator);

    /**
     * Inverse of toParameterString. Each constant throws IllegalArgumentException when the string
     * does not match its encoding.
     */
    public abstract ILocator fromParameterString(String param);

    public abstract String toParameterString(ILocator locator);

    /**
     * Answers the code for the receiver.
     * @return the code for the receiver.
     */
    public Character getCode() {
        return code;
    }

    /**
     * Answers the display name of the receiver.
     * @return the display name of the receiver.
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Looks up and answers the {@link LocatorType} associated with the specified code, or null if no such
     * {@link LocatorType} exists.
     * @param code the code of the type to return.
     * @return the {@link LocatorType} that matches the code, or null if no {@link LocatorType} is found that matches
     *         the code.
     */
    public static LocatorType getFromCode(Character code) {
        // An exact match is tried first. The case-insensitive scan then lets 'l' resolve to LINE,
        // and an unknown code returns null.
        LocatorType result = TYPES_BY_CODE.get(code);

        if (result == null) {
            for (LocatorType type : values()) {
                if (type.getCode().toString().equalsIgnoreCase(code.toString())) {
                    result = type;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Enum constants are built before this static field, so values() is fully populated when the
     * map is filled.
     */
    private static final Map<Character, LocatorType> TYPES_BY_CODE = initializeTypesByCodeMap();

    /**
     * Initializes and returns an unmodifiable Map object that relates the code for a {@link LocatorType} to the
     * {@link LocatorType} object. An example is the 'O'/{@link #OVERALL} mapping.
     *
     * @return an unmodifiable Map object from code to {@link LocatorType}.
     */
    private static Map<Character, LocatorType> initializeTypesByCodeMap() {
        HashMap<Character, LocatorType> result = new HashMap<Character, LocatorType>();

        for (LocatorType type : values()) {
            // Codes must be unique; a repeated code would replace the earlier constant in the map.
            result.put(type.getCode(), type);
        }

        return UnmodifiableFastFactory.unmodifiableMap(result);
    }
}
