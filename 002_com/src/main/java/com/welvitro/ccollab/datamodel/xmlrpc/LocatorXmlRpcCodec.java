/*
 * Converts review locators to and from flat string-keyed maps for XML-RPC transport, using one
 * codec per LocatorType. A static table built when the class loads asks each LocatorType, through
 * its visitor, for an anonymous codec subclass. encodeMap looks the codec up by the locator's own
 * type, while decodeMap uses a type the caller passes in, because the map carries no type marker.
 * Decoding checks that each required key is present and of the expected class before building a
 * locator, and throws IllegalArgumentException otherwise.
 */
package com.welvitro.ccollab.datamodel.xmlrpc;

import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.collect.Maps;
import com.welvitro.ccollab.datamodel.client.AnnotationLocator;
import com.welvitro.ccollab.datamodel.client.CellLocator;
import com.welvitro.ccollab.datamodel.client.CoordinateLocator;
import com.welvitro.ccollab.datamodel.client.DeletedLocator;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.LabelLocator;
import com.welvitro.ccollab.datamodel.client.LineLocator;
import com.welvitro.ccollab.datamodel.client.LocatorType;
import com.welvitro.ccollab.datamodel.client.OverallLocator;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

abstract class LocatorXmlRpcCodec<L extends ILocator> {
	/**
	 * uniqueIndex with the identity function keys every LocatorType by itself, and transformValues
	 * turns each key into its codec. Guava's transformValues returns a lazy view, so apply runs
	 * again on every get and builds a fresh codec for each lookup.
	 */
	private static final Map<LocatorType, LocatorXmlRpcCodec<?>> CODECS = Maps.transformValues(
			Maps.uniqueIndex(Arrays.asList(LocatorType.values()), Functions.<LocatorType>identity()),
			new Function<LocatorType, LocatorXmlRpcCodec<?>>() {
				public LocatorXmlRpcCodec<?> apply(LocatorType locatorType) {
					// accept calls the one visit method that matches this constant, so each enum
					// value gets the codec for its own locator class.
					return locatorType.accept(new LocatorType.ILocatorTypeVisitor<LocatorXmlRpcCodec<?>>() {
						public LocatorXmlRpcCodec<CoordinateLocator> visitCoordinate() {
							return new LocatorXmlRpcCodec<CoordinateLocator>() {
								// These strings are the wire field names and must match on both
								// sides of the connection.
								private final String KEY_PAGE = "page";
								private final String KEY_X = "x";
								private final String KEY_Y = "y";
								private final String KEY_PINNUMBER = "pinnumber";

								@Override
								public Map<String, ?> encode(CoordinateLocator locator) {
									// For page 2, x 10, y 40 and pin 1 the result is {page=2,
									// x=10, y=40, pinnumber=1}, with each value autoboxed to
									// Integer.
									final Map<String, Integer> result = Maps.newHashMap();
									result.put(KEY_PAGE, locator.getPage());
									result.put(KEY_X, locator.getX());
									result.put(KEY_Y, locator.getY());
									result.put(KEY_PINNUMBER, locator.getPinNumber());
									return result;
								}

								@Override
								public CoordinateLocator decode(Map<String, ?> map) {
									// All four keys are checked for presence first, so a missing
									// field is reported by name before any type is inspected.
									if (!map.containsKey(KEY_PAGE)) {
										throw new IllegalArgumentException("Map does not appear to be compatible. Missing " + KEY_PAGE);
									}
									if (!map.containsKey(KEY_X)) {
										throw new IllegalArgumentException("Map does not appear to be compatible. Missing " + KEY_X);
									}
									if (!map.containsKey(KEY_Y)) {
										throw new IllegalArgumentException("Map does not appear to be compatible. Missing " + KEY_Y);
									}
									if (!map.containsKey(KEY_PINNUMBER)) {
										throw new IllegalArgumentException("Map does not appear to be compatible. Missing " + KEY_PINNUMBER);
									}

									final Object pageValue = map.get(KEY_PAGE);
									// Only an Integer passes, so a Long or the string "2" is
									// rejected. A key mapped to null passes containsKey but fails
									// here, and building the message then throws
									// NullPointerException from getClass.
									if (!(pageValue instanceof Integer)) {
										throw new IllegalArgumentException("Map does not appear to be compatible. " + KEY_PAGE + " not an Integer: " + pageValue.getClass().getName());
									}
									final Object xValue = map.get(KEY_X);
									if (!(xValue instanceof Integer)) {
										throw new IllegalArgumentException("Map does not appear to be compatible. " + KEY_X + " not an Integer: " + xValue.getClass().getName());
									}
									final Object yValue = map.get(KEY_Y);
									if (!(yValue instanceof Integer)) {
										throw new IllegalArgumentException("Map does not appear to be compatible. " + KEY_Y + " not an Integer: " + yValue.getClass().getName());
									}
									final Object pinNumberValue = map.get(KEY_PINNUMBER);
									if (!(pinNumberValue instanceof Integer)) {
										throw new IllegalArgumentException("Map does not appear to be compatible. " + KEY_PINNUMBER + " not an Integer: " + pinNumberValue.getClass().getName());
									}
									return new CoordinateLocator((Integer) pageValue, (Integer) xValue, (Integer) yValue, (Integer) pinNumberValue);
								}
							};
						}

						public LocatorXmlRpcCodec<CellLocator> visitCell() {
							return new LocatorXmlRpcCodec<CellLocator>() {
								private final String KEY_SHEET = "sheet";
								private final String KEY_ROW = "row";
								private final String KEY_COLUMN = "column";

								@Override
								public Map<String, ?> encode(CellLocator locator) {
									// The value type is Object because sheet is a String while row
									// and column are integers.
									final Map<String, Object> result = Maps.newHashMap();
									result.put(KEY_SHEET, locator.getSheet());
									result.put(KEY_ROW, locator.getRow());
									result.put(KEY_COLUMN, locator.getColumn());
									return result;
								}

								@Override
								public CellLocator decode(Map<String, ?> map) {
									if (!map.containsKey(KEY_SHEET)) {
										throw new IllegalArgumentException("Map does not appear to be compatible. Missing " + KEY_SHEET);
									}
									if (!map.containsKey(KEY_ROW)) {
										throw new IllegalArgumentException("Map does not appear to be compatible. Missing " + KEY_ROW);
									}
									if (!map.containsKey(KEY_COLUMN)) {
										throw new IllegalArgumentException("Map does not appear to be compatible. Missing " + KEY_COLUMN);
									}

									// For {sheet="Q1", row=3, column=5} all three checks pass and
									// the result is CellLocator("Q1", 3, 5).
									final Object sheetValue = map.get(KEY_SHEET);
									if (!(sheetValue instanceof String)) {
										throw new IllegalArgumentException("Map does not appear to be compatible. " + KEY_SHEET + " not a String: " + sheetValue.getClass().getName());
									}
									final Object rowValue = map.get(KEY_ROW);
									if (!(rowValue instanceof Integer)) {
										throw new IllegalArgumentException("Map does not appear to be compatible. " + KEY_ROW + " not an Integer: " + rowValue.getClass().getName());
									}
									final Object columnValue = map.get(KEY_COLUMN);
									if (!(columnValue instanceof Integer)) {
										throw new IllegalArgumentException("Map does not appear to be compatible. " + KEY_COLUMN + " not an Integer: " + columnValue.getClass().getName());
									}
									return new CellLocator((String) sheetValue, (Integer) rowValue, (Integer) columnValue);
								}
							};
						}

						public LocatorXmlRpcCodec<LineLocator> visitLine() {
							return new LocatorXmlRpcCodec<LineLocator>() {
								private final String KEY_LINE = "line";

								@Override
								public Map<String, ?> encode(LineLocator locator) {
									// A line locator travels as the single entry {line=n}.
									final Map<String, Integer> result = Maps.newHashMap();
									result.put(KEY_LINE, locator.getLineNumber());
									return result;
								}

								@Override
								public LineLocator decode(Map<String, ?> map) {
									if (!map.containsKey(KEY_LINE)) {
										throw new IllegalArgumentException("Map does not appear to be compatible. Missing " + KEY_LINE);
									}
									// The same Integer-only rule as the other codecs applies, so a
									// line sent as a string is rejected.
									final Object lineValue = map.get(KEY_LINE);
									if (!(lineValue instanceof Integer)) {
										throw new IllegalArgumentException("Map does not appear to be compatible. " + KEY_LINE + " not an Integer: " + lineValue.getClass().getName());
									}
									return new LineLocator((Integer) lineValue);
								}
							};
						}

						public LocatorXmlRpcCodec<DeletedLocator> visitDeleted() {
							return new LocatorXmlRpcCodec<DeletedLocator>() {
								@Override
								public Map<String, Object> encode(DeletedLocator locator) {
									// A deleted locator has no position data, so it encodes to an
									// empty map.
									return Collections.emptyMap();
								}

								@Override
								public DeletedLocator decode(Map<String, ?> map) {
									// Any extra key means the payload does not match the declared
									// type, so only an empty map is accepted. The shared INSTANCE
									// is returned rather than a new object.
									if (map.isEmpty()) {
										return DeletedLocator.INSTANCE;
									} else {
										throw new IllegalArgumentException("Map does not appear to be compatible.");
									}
								}
							};
						}

						public LocatorXmlRpcCodec<OverallLocator> visitOverall() {
							return new LocatorXmlRpcCodec<OverallLocator>() {
								@Override
								public Map<String, Object> encode(OverallLocator locator) {
									// Overall locators also encode to an empty map, which is why
									// decodeMap needs the type from the caller to tell them apart
									// from deleted and annotation locators.
									return Collections.emptyMap();
								}

								@Override
								public OverallLocator decode(Map<String, ?> map) {
									if (map.isEmpty()) {
										return OverallLocator.INSTANCE;
									} else {
										throw new IllegalArgumentException("Map does not appear to be compatible.");
									}
								}
							};
						}

						public LocatorXmlRpcCodec<AnnotationLocator> visitAnnotation() {
							return new LocatorXmlRpcCodec<AnnotationLocator>() {
								@Override
								public Map<String, Object> encode(AnnotationLocator locator) {
									// Annotation locators encode to an empty map as well.
									return Collections.emptyMap();
								}

								@Override
								public AnnotationLocator decode(Map<String, ?> map) {
									if (map.isEmpty()) {
										return AnnotationLocator.INSTANCE;
									} else {
										throw new IllegalArgumentException("Map does not appear to be compatible.");
									}
								}
							};
						}

						public LocatorXmlRpcCodec<LabelLocator> visitLabel() {
							return new LocatorXmlRpcCodec<LabelLocator>() {
								private final String KEY_LABEL = "label";

								@Override
								public Map<String, ?> encode(LabelLocator locator) {
									// singletonMap gives a one-entry map holding the label text.
									return Collections.singletonMap(KEY_LABEL, locator.getLabel());
								}

								@Override
								public LabelLocator decode(Map<String, ?> map) {
									if (!map.containsKey(KEY_LABEL)) {
										throw new IllegalArgumentException("Map does not appear to be compatible. "
												+ "Missing "+ KEY_LABEL);
									}

									// The check is instanceof String, so a null label value is
									// rejected here with an IllegalArgumentException.
									final Object labelValue = map.get(KEY_LABEL);
									if (!(labelValue instanceof String)) {
										throw new IllegalArgumentException("Map does not appear to be compatible. " + KEY_LABEL + " is not a String.");
									}
									return new LabelLocator((String) labelValue);
								}
							};
						}
					});
				}
			});

	/**
	 * A private constructor means the only subclasses can be the ones nested in this class, which
	 * are the anonymous codecs built for CODECS.
	 */
	private LocatorXmlRpcCodec() {
	}

	/**
	 * Returns the wire map for a locator whose class matches the codec's LocatorType.
	 */
	protected abstract Map<String, ?> encode(L locator);
	/**
	 * Rebuilds a locator from a wire map, throwing IllegalArgumentException when a key is missing
	 * or has the wrong class.
	 */
	protected abstract L decode(Map<String, ?> map) throws IllegalArgumentException;


	public static Map<String, ?> encodeMap(ILocator locator) {
		// The raw cast is needed because CODECS holds wildcard-typed codecs. It only holds if each
		// codec is registered under the type whose locator class it handles, which the visitor
		// dispatch ensures.
		@SuppressWarnings({"unchecked", "rawtypes"}) final LocatorXmlRpcCodec<ILocator> codec = (LocatorXmlRpcCodec) CODECS.get(locator.getType());
		return codec.encode(locator);
	}

	/**
	 * The caller must supply the type, since the map alone cannot tell a deleted, overall or
	 * annotation locator apart: all three are empty maps.
	 */
	public static ILocator decodeMap(LocatorType locatorType, Map<String, ?> map) throws IllegalArgumentException {
		return CODECS.get(locatorType).decode(map);
	}

}
