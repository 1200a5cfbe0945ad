/*
 * Turns each kind of review locator into a short text parameter and back again. Every encoding
 * starts with a single type character: decodeParam reads it to pick the matching codec from the
 * static CODECS map, and encodeParam picks the codec from the locator's own type. CODECS holds one
 * anonymous codec per LocatorType value, built by a type visitor, and each codec only supplies its
 * own encode and decode. Locators without data encode to the bare type character, while line,
 * coordinate, label and cell locators append their data after it.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.gwt.safehtml.shared.UriUtils;
import com.welvitro.ccollab.datamodel.client.AnnotationLocator;
import com.welvitro.ccollab.datamodel.client.CellLocator;
import com.welvitro.ccollab.datamodel.client.CoordinateLocator;
import com.welvitro.ccollab.datamodel.client.DeletedLocator;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.LabelLocator;
import com.welvitro.ccollab.datamodel.client.LineLocator;
import com.welvitro.ccollab.datamodel.client.LocatorType;
import com.welvitro.ccollab.datamodel.client.OverallLocator;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The constructor is private, so the only subclasses are the anonymous codecs created inside
 * CODECS below, one for each visitor branch.
 */
public abstract class LocatorParamCodec<L extends ILocator> {
	
	/** Default encoding for HTML URL arguments. */
	private static final String ENCODING = "UTF-8";

	/** Locator encoding, keyed by the encoded locator type. */
	private static final Map<LocatorType, LocatorParamCodec<?>> CODECS = 
			Maps.transformValues(Maps.uniqueIndex(
					Arrays.asList(LocatorType.values()),
					Functions.<LocatorType>identity()
			), new Function<LocatorType, LocatorParamCodec<?>>() {
				// Guava's transformValues returns a view that calls this function on every lookup
				// instead of storing results, so each encodeParam or decodeParam call builds a
				// fresh codec and compiles its pattern again.
				@Override public LocatorParamCodec<?> apply(LocatorType type) {
					// The visitor returns the codec for exactly one locator type; the raw cast
					// lets the differently typed codecs share one map value type.
					return (LocatorParamCodec) type.accept(new LocatorType.ILocatorTypeVisitor<LocatorParamCodec<?>>() {
						@Override public LocatorParamCodec<CoordinateLocator> visitCoordinate() {
							return new LocatorParamCodec<CoordinateLocator>() {
								// matches text string Cp#x#y#n#
								// matching page, x, y and pin number
								private final Pattern PARAM_ENCODING_PATTERN = Pattern.compile("Cp(\\d+)x(\\d+)y(\\d+)n(\\d+)");
								
								@Override public String encode(CoordinateLocator c) {
									// Writes the page, x, y and pin number after fixed letters, so
									// page 3, x 10, y 20, pin 1 becomes "Cp3x10y20n1"; decodeParam
									// dispatches on the leading 'C', so that character has to map
									// back to the coordinate type in LocatorType.
									return String.valueOf('C') + 'p' + c.getPage() + 'x' + c.getX() + 'y' + c.getY() + 'n' + c.getPinNumber();
								}

								@Override public CoordinateLocator decode(String param) {
									// matches() must cover the whole string and each group accepts
									// only digits, so a minus sign or any trailing text fails and
									// reaches the IllegalArgumentException; a digit run too large
									// for an int makes parseInt throw NumberFormatException
									// instead.
									Matcher matcher = PARAM_ENCODING_PATTERN.matcher(param);
									if (matcher.matches()) {
										return new CoordinateLocator(
												Integer.parseInt(matcher.group(1), 10),
												Integer.parseInt(matcher.group(2), 10),
												Integer.parseInt(matcher.group(3), 10),
												Integer.parseInt(matcher.group(4), 10)
										);
									}
									throw new IllegalArgumentException("Parameter is not compatible: " + param);
								}
							};
						}

						@Override public LocatorParamCodec<LineLocator> visitLine() {
							return new LocatorParamCodec<LineLocator>() {
								// matches the line type code followed by the line number
								// matching the line number
								private final Pattern PARAM_ENCODING_PATTERN = Pattern.compile(LocatorType.LINE.getCode() + "(\\d+)");
								
								@Override public String encode(LineLocator locator) {
									return LocatorType.LINE.getCode() + String.valueOf(locator.getLineNumber());
								}
								
								@Override public LineLocator decode(String param) {
									Matcher matcher = PARAM_ENCODING_PATTERN.matcher(param);
									if (matcher.matches()) {
										return new LineLocator(Integer.parseInt(matcher.group(1), 10));
									}
									throw new IllegalArgumentException("Parameter is not compatible: " + param);
								}
							};
						}

						@Override public LocatorParamCodec<DeletedLocator> visitDeleted() {
							return new LocatorParamCodec<DeletedLocator>() {
								@Override public String encode(DeletedLocator locator) {
									return LocatorType.DELETED.getCode().toString();
								}

								@Override public DeletedLocator decode(String param) {
									// The deleted locator carries no data, so the parameter must
									// be exactly the type code, and decoding returns the shared
									// instance rather than a new object.
									if (LocatorType.DELETED.getCode().toString().equals(param)) {
										return DeletedLocator.INSTANCE;
									}
									throw new IllegalArgumentException("Parameter string not properly encoded deleted locator.");
								}
							};
						}
						
						@Override public LocatorParamCodec<OverallLocator> visitOverall() {
							return new LocatorParamCodec<OverallLocator>() {
								@Override public String encode(OverallLocator locator) {
									return LocatorType.OVERALL.getCode().toString();
								}

								@Override public OverallLocator decode(String param) {
									// Same exact-match rule as the deleted codec: any character
									// after the type code makes the parameter incompatible.
									if (LocatorType.OVERALL.getCode().toString().equals(param)) {
										return OverallLocator.INSTANCE;
									}
									throw new IllegalArgumentException("Parameter string not properly encoded overall locator.");
								}
							};
						}
						
						@Override public LocatorParamCodec<AnnotationLocator> visitAnnotation() {
							return new LocatorParamCodec<AnnotationLocator>() {
								@Override public String encode(AnnotationLocator locator) {
									return LocatorType.ANNOTATION.getCode().toString();
								}

								@Override public AnnotationLocator decode(String param) {
									if (LocatorType.ANNOTATION.getCode().toString().equals(param)) {
										return AnnotationLocator.INSTANCE;
									}
									throw new IllegalArgumentException("Parameter string not properly encoded annotation.");
								}
							};
						}
						
						@Override public LocatorParamCodec<LabelLocator> visitLabel() {
							return new LocatorParamCodec<LabelLocator>() {
								private final Pattern PARAM_ENCODING_PATTERN = Pattern.compile(Character.toString((char) LocatorType.LABEL.getCode()) + "(.*)");
								
								@Override public String encode(LabelLocator ll) {
									// The label is percent-encoded so arbitrary text, including
									// characters with meaning inside a URL argument, can follow
									// the type code.
									String encodedLabel = UriUtils.encode(ll.getLabel());
									return LocatorType.LABEL.getCode() + encodedLabel;
								}
								
								@Override public LabelLocator decode(String param) {
									Matcher matcher = PARAM_ENCODING_PATTERN.matcher(param);
									if (matcher.matches()) {
										String label = matcher.group(1);
										try {
											// Group 1 is everything after the type character;
											// URLDecoder reverses the percent escapes and also
											// turns any '+' into a space.
											return new LabelLocator(URLDecoder.decode(label, ENCODING));
										} catch (UnsupportedEncodingException e) {
											// Every Java platform is required to support UTF-8, so
											// this branch is not expected to run.
											throw new AssertionError("UTF-8 encoding not supported.");
										}
									}
									throw new IllegalArgumentException("Parameter is not compatible: " + param);
								}

							};
						}

						@Override
						public LocatorParamCodec<CellLocator> visitCell() {
							return new LocatorParamCodec<CellLocator>() {

								@Override
								public String encode(CellLocator locator) {
									return LocatorType.CELL.getCode() + UriUtils.encode(locator.toReference());
								}

								@Override
								public CellLocator decode(String param) throws IllegalArgumentException {
									// An empty string fails on charAt(0) with
									// StringIndexOutOfBoundsException; decodeParam never passes
									// one, because it rejects empty input first.
									if(!LocatorType.CELL.getCode().equals(param.charAt(0)))
										throw new IllegalArgumentException("Parameter is not compatible: " + param);
									param = param.substring(1);

									try {
										// Once the type character is stripped, the rest is the
										// percent-encoded cell reference written by encode, and
										// decoding restores the text that CellLocator.parse
										// expects.
										param = URLDecoder.decode(param, ENCODING);
									} catch (UnsupportedEncodingException e) {
										throw new AssertionError("UTF-8 encoding not supported.");
									}
									return CellLocator.parse(param);
								}
							};
						}
					});
				};
			}
	);
	
	/* No other subclasses. */
	private LocatorParamCodec() { /* nothing */ }

	/* Subclass interface methods. */
	
	/**
	 * Get a parameter encoding of the given locator.
	 * 
	 * @throws ClassCastException If the locator is not of the correct class for this encoder.
	 */
	protected abstract String encode(L locator);
	
	/**
	 * Decode the locator parameter from the given string.
	 * 
	 * @param param Encoded locator parameter.
	 * @return Locator value.
	 * @throws IllegalArgumentException If the parameter is not compatible with this encoder.
	 */
	protected abstract L decode(String param) throws IllegalArgumentException;
	
	/**
	 * Get the parameter encoding of the given locator.
	 * 
	 * @param locator Locator to encode.
	 * @return Parameter encoding.
	 */
	public static String encodeParam(ILocator locator) {
		// The map is keyed by the locator's reported type, so a locator whose getType does not
		// match its class reaches a codec for another class and fails with ClassCastException; a
		// null locator fails on getType with NullPointerException.
		@SuppressWarnings("unchecked") LocatorParamCodec<ILocator> codec = (LocatorParamCodec<ILocator>) CODECS.get(locator.getType());
		return codec.encode(locator);
	}
	
	/**
	 * Decode the locator parameter from the given string.
	 * 
	 * @param param Encoded locator parameter.
	 * @return Locator value.
	 * @throws IllegalArgumentException If the parameter is not properly encoded.
	 */
	public static ILocator decodeParam(String param) throws IllegalArgumentException {
		// Rejecting null and empty input here guarantees that charAt(0) below has a character to
		// read.
		if (Strings.isNullOrEmpty(param)) {
			throw new IllegalArgumentException("Parameter string is empty.");
		}
		
		char locatorTypeCode = param.charAt(0);
		// A first character that is no type's code yields null, for example from a parameter that
		// encodeParam never produced.
		LocatorType locatorType = LocatorType.getFromCode(locatorTypeCode);
		if (locatorType == null) {
			throw new IllegalArgumentException("Unknown LocatorType Code: " + locatorTypeCode);
		}
		// The selected codec still validates the whole string, so a correct first character
		// followed by a malformed rest throws IllegalArgumentException from decode.
		return CODECS.get(locatorType).decode(param);
	}
}
