package com.welvitro.html.table;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.html.Browser;
import com.welvitro.metadata.DataTypeUtils;
import com.welvitro.text.AbstractTextDecorator;

import java.text.DecimalFormat;
import java.util.Properties;

import org.owasp.esapi.ESAPI;

/**
 * A column for displaying numbers. It provides methods for defining how many decimal points to show,
 * how to align the number in the given column, and specifies settings that make the output suitable
 * for sorting.
 */
public class DataColumnNumeric extends DataColumn {
	/**
	 * Constructs a column suitable for displaying integers.
	 */
	public DataColumnNumeric() {
		init(0, false);
	}

	/**
	 * Constructs a numeric column suitable for displaying integers.
	 */
	public DataColumnNumeric(String title) {
		super(title);
		init(0, false);
	}

	/**
	 * Constructs a numeric column suitable for displaying numbers (thousands separators like
	 * "1,000,000" are included only when numDecimals is greater than zero).
	 * 
	 * @param numDecimals number of decimal fraction digits to display
	 */
	public DataColumnNumeric(String title, int numDecimals) {
		super(title);
		init(numDecimals, numDecimals > 0);
	}

	/**
	 * Constructs a numeric column suitable for displaying numbers.
	 * 
	 * @param numDecimals number of decimal fraction digits to display
	 * @param fullLocalization a boolean that indicates whether to include thousands separators
	 *            (like "1,000,000").
	 */
	public DataColumnNumeric(String title, int numDecimals, boolean fullLocalization) {
		super(title);
		init(numDecimals, fullLocalization);
	}

	@Override
	public String getContent(Object data) {
		if (data instanceof Number)
			return numberFormat.format(data);
		return super.getContent(data);
	}

	@Override
	public String getHtmlContent(Engine engine, Object data, AbstractTextDecorator decorator, Browser browser) {
		return ESAPI.encoder().encodeForHTML(getContent(data));
	}

	@Override
	public String getXmlContent(Object data, Properties attributes) {
		if (data instanceof Float || data instanceof Double)
			return DataTypeUtils.dataTypeFloat.getAsXml(data, attributes);
		if (data instanceof Number)
			return DataTypeUtils.dataTypeInteger.getAsXml(data, attributes);
		return super.getXmlContent(data, attributes);
	}

	private void init(int numDecimals, boolean fullLocalization) {
		setAlignHoriz("right");
		numberFormat = new DecimalFormat();
		numberFormat.setGroupingUsed(fullLocalization);
		numberFormat.setMaximumFractionDigits(numDecimals);
		numberFormat.setMinimumFractionDigits(numDecimals);
	}

	private DecimalFormat numberFormat;
}
