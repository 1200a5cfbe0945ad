package com.welvitro.io;

import org.apache.commons.lang3.ObjectUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

/**
 * {@link IWriter} implementation to output well-formed XML in W3C Schema format.
 *
 * @see http://www.w3.org/TR/xmlschema-0/
 * @see http://www.w3schools.com/xml/schema_intro.asp
 */
public class XmlSchemaWriter extends XmlWriter {
	/**
	 * Written as "unbounded". equals() compares the value, so any Integer holding
	 * Integer.MAX_VALUE counts.
	 */
	public static final Integer MAX_OCCURS_UNBOUNDED = Integer.MAX_VALUE;
	/**
	 * These type names rely on the xsd prefix bound in printSchemaStart.
	 */
	public static final String BUILTIN_TYPE_STRING = "xsd:string";
	public static final String BUILTIN_TYPE_ANY_URI = "xsd:anyURI";

	public static enum AttributeUse {
		/**
		 * Each value carries the exact text XML Schema expects in the use attribute.
		 */
		OPTIONAL("optional"),
		PROHIBITED("prohibited"),
		REQUIRED("required");

		protected final String attributeValue;

		private AttributeUse(String attributeValue) {
			this.attributeValue = attributeValue;
		}
	}

	/**
	 * Creates a new XmlSchemaWriter around the specified {@link OutputStream}.
	 *
	 * @param outputStream
	 *            The target output stream
	 */
	public XmlSchemaWriter(final OutputStream outputStream) {
		// Schema documents are always written as XML 1.0 by this class.
		super(outputStream, XmlWriter.XmlVersion.VERSION_1_0);
	}

	/**
	 * Creates a new XmlSchemaWriter around the specified {@link Writer}.
	 *
	 * @param writer
	 *            The target output writer
	 */
	public XmlSchemaWriter(final Writer writer) {
		super(writer, XmlWriter.XmlVersion.VERSION_1_0);
	}

	/**
	 * Prints the schema start modal element, with an embedded description.
	 *
	 * @param description
	 *            The schema description, may be {@code null}
	 * @throws IOException
	 *             if an error occurs while writing the data
	 */
	public void printSchemaStart(final String description) throws IOException {
		printElementStart("xsd:schema");
		// Binds the xsd prefix used by every element name this class writes, so it must sit on the
		// outermost element.
		printAttribute("xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
		printAttribute("xml:lang", "en");

		// Attributes come first. Once a child such as the annotation is written, XML allows no
		// more attributes on this start tag.
		if (StringUtils.isNotBlank(description)) {
			printDocumentationWhole(description);
		}
	}

	/**
	 * Prints the schema end modal element.
	 *
	 * @throws IOException
	 *             if an error occurs while writing the data
	 */
	public void printSchemaEnd() throws IOException {
		// Pairs with printSchemaStart. Every element opened in between must be closed first.
		printElementEnd();
	}

	/**
	 * Prints a schema documentation element, with an embedded description.
	 *
	 * @param documentation
	 *            The documentation text
	 * @throws IOException
	 *             if an error occurs while writing the data
	 */
	public void printDocumentationWhole(final String documentation) throws IOException {
		// Produces one xsd:annotation that wraps a single xsd:documentation element.
		printElementStart("xsd:annotation");
		printElementWhole("xsd:documentation", documentation);
		printElementEnd();
	}

	/**
	 * Prints a schema element element, with an embedded description.
	 *
	 * @param name
	 *            The element name
	 * @param type
	 *            The element type name
	 * @param description
	 *            The element type description, may be {@code null}
	 * @throws IOException
	 *             if an error occurs while writing the data
	 */
	public void printSchemaElementWhole(final String name, final String type, final String description)
			throws IOException {
		// Null occurrences omit both attributes, so the XML Schema default of exactly one applies.
		printSchemaElementWhole(name, type, null, null, description);
	}

	/**
	 * Prints enumeration values / occurrence for an element or set.
	 *
	 * @param minOccurs
	 *            The minimum number of elements that must occur. Must not be negative. Defaults to 1, may be
	 *            {@code null} .
	 * @param maxOccurs
	 *            The maximum number of elements that may occur. Must be in the range 1..{@link #MAX_OCCURS_UNBOUNDED}
	 *            (inclusive). Defaults to 1, may be {@code null} .
	 * @throws IOException
	 *             if an error occurs while writing the data
	 */
	public void printOccursAttributesWhole(final Integer minOccurs, final Integer maxOccurs) throws IOException {
		// All checks run before any attribute is written. A violation throws
		// IllegalArgumentException.
		Validate.isTrue(minOccurs == null || minOccurs >= 0, "'minOccurs' must be greater than zero");
		Validate.isTrue(maxOccurs == null || maxOccurs > 0, "'maxOccurs' must be greater than 1");
		// Null counts as the schema default 1 here. minOccurs 2 with maxOccurs null fails, since 2
		// > 1, while minOccurs 0 with null passes.
		Validate.isTrue(ObjectUtils.defaultIfNull(minOccurs, 1) <= ObjectUtils.defaultIfNull(maxOccurs, 1),
				"'minOccurs' must be greater than or equal to 'maxOccurs'");

		if (minOccurs != null) {
			// Only given values are written. An omitted attribute means 1 to a schema reader.
			printAttribute("minOccurs", minOccurs.intValue());
		}

		if (maxOccurs != null) {
			// Integer.MAX_VALUE is the marker for no upper limit.
			if (MAX_OCCURS_UNBOUNDED.equals(maxOccurs)) {
				printAttribute("maxOccurs", "unbounded");
			} else {
				printAttribute("maxOccurs", maxOccurs.intValue());
			}
		}
	}

	/**
	 * Prints a schema element element, with an embedded description.
	 *
	 * @param name
	 *            The element name
	 * @param type
	 *            The element type name
	 * @param minOccurs
	 *            The minimum number of elements that must occur. Must not be negative. Defaults to 1, may be
	 *            {@code null} .
	 * @param maxOccurs
	 *            The maximum number of elements that may occur. Must be in the range 1..{@link #MAX_OCCURS_UNBOUNDED}
	 *            (inclusive). Defaults to 1, may be {@code null} .
	 * @param description
	 *            The element type description, may be {@code null}
	 * @throws IOException
	 *             if an error occurs while writing the data
	 */
	public void printSchemaElementWhole(final String name, final String type, final Integer minOccurs,
			final Integer maxOccurs, final String description) throws IOException {
		printElementStart("xsd:element");
		printAttribute("name", name);
		printAttribute("type", type);
		// Occurrence attributes are written before documentation, since they must stay on the
		// start tag.
		printOccursAttributesWhole(minOccurs, maxOccurs);

		if (StringUtils.isNotBlank(description)) {
			printDocumentationWhole(description);
		}

		printElementEnd();
	}

	/**
	 * Prints a schema attribute element, with an embedded description.
	 *
	 * @param name
	 *            The attribute name
	 * @param type
	 *            The attribute type
	 * @param description
	 *            The attribute description, may be {@code null}
	 * @throws IOException
	 *             if an error occurs while writing the data
	 */
	public void printSchemaAttributeWhole(final String name, final String type, final String description)
			throws IOException {
		// Null use omits the attribute, which XML Schema treats as optional.
		printSchemaAttributeWhole(name, type, null, description);
	}

	/**
	 * Prints a schema attribute element, with an embedded description.
	 *
	 * @param name
	 *            The attribute name
	 * @param type
	 *            The attribute type
	 * @param use
	 *            The attribute use, may be {@code null}
	 * @param description
	 *            The attribute description, may be {@code null}
	 * @throws IOException
	 *             if an error occurs while writing the data
	 */
	public void printSchemaAttributeWhole(final String name, final String type, final AttributeUse use,
			final String description) throws IOException {
		printElementStart("xsd:attribute");
		printAttribute("name", name);
		printAttribute("type", type);

		if (use != null) {
			// Writes the enum's schema text, so REQUIRED gives use="required".
			printAttribute("use", use.attributeValue);
		}

		if (StringUtils.isNotBlank(description)) {
			printDocumentationWhole(description);
		}

		printElementEnd();
	}

	/**
	 * Prints the complex type declaration start modal element, with an embedded description.
	 *
	 * @param name
	 *            The complex type name
	 * @param description
	 *            The complex type description, may be {@code null}
	 * @throws IOException
	 *             if an error occurs while writing the data
	 */
	public void printComplexTypeStart(final String name, final String description) throws IOException {
		// Leaves xsd:complexType open for its content. Close it with printComplexTypeEnd.
		printElementStart("xsd:complexType");
		printAttribute("name", name);

		if (StringUtils.isNotBlank(description)) {
			printDocumentationWhole(description);
		}
	}

	/**
	 * Prints the complex type declaration end modal element.
	 *
	 * @throws IOException
	 *             if an error occurs while writing the data
	 */
	public void printComplexTypeEnd() throws IOException {
		printElementEnd();
	}

	/**
	 * Prints the simple type declaration start modal element, with an embedded description.
	 *
	 * @param name
	 *            The simple type name
	 * @param description
	 *            The simple type description, may be {@code null}
	 * @throws IOException
	 *             if an error occurs while writing the data
	 */
	public void printSimpleTypeStart(final String name, final String description) throws IOException {
		// Leaves xsd:simpleType open for its restriction. Close it with printSimpleTypeEnd.
		printElementStart("xsd:simpleType");
		printAttribute("name", name);

		if (StringUtils.isNotBlank(description)) {
			printDocumentationWhole(description);
		}
	}

	/**
	 * Prints the simple type declaration end modal element.
	 *
	 * @throws IOException
	 *             if an error occurs while writing the data
	 */
	public void printSimpleTypeEnd() throws IOException {
		printElementEnd();
	}

	/**
	 * Prints the restriction start modal element.
	 *
	 * @param base
	 *            The base type
	 * @throws IOException
	 *             if an error occurs while writing the data
	 */
	public void printRestrictionStart(final String base) throws IOException {
		printElementStart("xsd:restriction");
		// Leaves xsd:restriction open for pattern and enumeration facets. Close it with
		// printRestrictionEnd.
		printAttribute("base", base);
	}

	/**
	 * Prints the restriction end modal element.
	 *
	 * @throws IOException
	 *             if an error occurs while writing the data
	 */
	public void printRestrictionEnd() throws IOException {
		printElementEnd();
	}

	/**
	 * Prints a pattern element, with an embedded description.
	 *
	 * @param value
	 *            The pattern value
	 * @param description
	 *            The pattern description, may be {@code null}
	 * @throws IOException
	 *             if an error occurs while writing the data
	 */
	public void printPatternWhole(final String value, final String description) throws IOException {
		printElementStart("xsd:pattern");
		printAttribute("value", value);

		if (StringUtils.isNotBlank(description)) {
			printDocumentationWhole(description);
		}

		printElementEnd();
	}

	/**
	 * Prints the enumeration with an embedded description.
	 *
	 * @param value
	 *            The enumeration value
	 * @param description
	 *            The enumeration description
	 * @throws IOException
	 *             if an error occurs while writing the data
	 */
	public void printEnumeration(String value, String description) throws IOException {
		printElementStart("xsd:enumeration");
		// description may be null. Blank text writes no annotation.
		printAttribute("value", value);

		if (StringUtils.isNotBlank(description)) {
			printDocumentationWhole(description);
		}

		printElementEnd();
	}

	/**
	 * Prints the sequence start modal element.
	 *
	 * @throws IOException
	 *             if an error occurs while writing the data
	 */
	public void printSequenceStart() throws IOException {
		// No occurrence attributes are written, so the sequence occurs exactly once.
		printSequenceStart(null, null);
	}

	/**
	 * Prints the sequence start modal element.
	 *
	 * @param minOccurs
	 *            The minimum number of times an element can occur. Must be greater than or equal {@code 0}. May be
	 *            {@code null} (default value {@code 1}).
	 * @param maxOccurs
	 *            The maximum number of when an element can occur. Must be greater than or equal {@code 1}, or {@code
	 *            MAX_OCCURS_UNBOUNDED}. May be {@code null} (default value {@code 1}).
	 * @throws IOException
	 *             if an error occurs while writing the data
	 */
	public void printSequenceStart(final Integer minOccurs, final Integer maxOccurs) throws IOException {
		printElementStart("xsd:sequence");
		// The start tag is written before validation, so an invalid count throws with xsd:sequence
		// already open.
		printOccursAttributesWhole(minOccurs, maxOccurs);
	}

	/**
	 * Prints the sequence end modal element.
	 *
	 * @throws IOException
	 *             if an error occurs while writing the data
	 */
	public void printSequenceEnd() throws IOException {
		printElementEnd();
	}

	/**
	 * Prints the choice start modal element.
	 *
	 * @throws IOException
	 *             if an error occurs while writing the data
	 */
	public void printChoiceStart() throws IOException {
		printChoiceStart(null, null);
	}

	/**
	 * Prints the choice start modal element.
	 *
	 * @param minOccurs
	 *            The minimum number of times an element can occur. Must be greater than or equal {@code 0}. May be
	 *            {@code null} (default value {@code 1}).
	 * @param maxOccurs
	 *            The maximum number of when an element can occur. Must be greater than or equal {@code 1}, or {@code
	 *            MAX_OCCURS_UNBOUNDED}. May be {@code null} (default value {@code 1}).
	 * @throws IOException
	 *             if an error occurs while writing the data
	 */
	public void printChoiceStart(final Integer minOccurs, final Integer maxOccurs) throws IOException {
		printElementStart("xsd:choice");
		printOccursAttributesWhole(minOccurs, maxOccurs);
	}

	/**
	 * Prints the choice end modal element.
	 *
	 * @throws IOException
	 *             if an error occurs while writing the data
	 */
	public void printChoiceEnd() throws IOException {
		printElementEnd();
	}

	/**
	 * Prints the all start modal element.
	 *
	 * @throws IOException
	 *             if an error occurs while writing the data
	 */
	public void printAllStart() throws IOException {
		printAllStart(null, null);
	}

	/**
	 * Prints the all start modal element.
	 *
	 * @param minOccurs
	 *            The minimum number of times an element can occur. Must be greater than or equal {@code 0}. May be
	 *            {@code null} (default value {@code 1}).
	 * @param maxOccurs
	 *            The maximum number of when an element can occur. Must be greater than or equal {@code 1}, or {@code
	 *            MAX_OCCURS_UNBOUNDED}. May be {@code null} (default value {@code 1}).
	 * @throws IOException
	 *             if an error occurs while writing the data
	 */
	public void printAllStart(final Integer minOccurs, final Integer maxOccurs) throws IOException {
		printElementStart("xsd:all");
		// XML Schema 1.0 limits xsd:all to minOccurs 0 or 1 and maxOccurs 1. Other values are
		// written as given.
		printOccursAttributesWhole(minOccurs, maxOccurs);
	}

	/**
	 * Prints the all end modal element.
	 *
	 * @throws IOException
	 *             if an error occurs while writing the data
	 */
	public void printAllEnd() throws IOException {
		printElementEnd();
	}
}
