package com.welvitro.html.table;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.encoders.HtmlContentEncoder;
import com.welvitro.html.Browser;
import com.welvitro.metadata.DataTypeUtils;
import com.welvitro.metadata.IDataType;
import com.welvitro.text.AbstractTextDecorator;

import java.util.Properties;

public class DataColumn implements IDataColumn {
	/**
	 * Bits of the left border style. Both are set by default; a cleared bit makes the column join
	 * (divider) or smash (padded) against its left neighbour.
	 */
	public static final int BORDER_STYLE_DIVIDER = 1;
	public static final int BORDER_STYLE_PADDED = 2;

	private String alignHoriz = "left";
	private String title = "";
	private int leftBorderStyle = BORDER_STYLE_DIVIDER | BORDER_STYLE_PADDED;

	/** Maps to the CSS Class and/or Style attribute of the <td> (or <th>) tag in an HTML table. */
	private String cssClass = "";
	private String cssStyle = "";

	public DataColumn() {
	}

	/**
	 * @param title (will be HTML-encoded by the writer)
	 */
	public DataColumn(String title) {
		setTitle(title);
	}

	@Override
	public boolean canWrap() {
		return false;
	}

	@Override
	public boolean isHeader() {
		return false;
	}

	public IDataType getDataType() {
		return DataTypeUtils.dataTypeString;
	}

	@Override
	public String getHtmlContent(Engine engine, Object data, AbstractTextDecorator decorator, Browser browser) {
		String textToDecorate = getDataType().getAsText(data);
		return decorator.decorate(textToDecorate, HtmlContentEncoder.INSTANCE);
	}

	@Override
	public String getContent(Object data) {
		return getDataType().getAsText(data);
	}

	@Override
	public String getXmlContent(Object data, Properties attributes) {
		return getDataType().getAsXml(data, attributes);
	}

	public final String getAlignHoriz() {
		return alignHoriz;
	}

	public final DataColumn setAlignHoriz(String alignHoriz) {
		this.alignHoriz = alignHoriz;
		return this;
	}

	public final String getTitle() {
		return title;
	}

	public final void setTitle(String title) {
		this.title = title;
	}

	public final IDataColumn setLeftBorderStyleBit(int bit, boolean enable) {
		if (enable)
			leftBorderStyle |= bit;
		else
			leftBorderStyle &= ~bit;
		return this;
	}

	/**
	 * @return a HTML class attribute, or empty string
	 */
	public final String getLeftBorderClass() {
		boolean leftBorder = 0 == (leftBorderStyle & BORDER_STYLE_DIVIDER);
		boolean leftPadding = 0 == (leftBorderStyle & BORDER_STYLE_PADDED);
		if (leftBorder && leftPadding)
			return "JoinLeft SmashLeft";
		if (leftBorder)
			return "JoinLeft";
		if (leftPadding)
			return "SmashLeft";
		return "";
	}

	public String getCssClass() {
		return cssClass;
	}

	public void setCssClass(String cssClass) {
		this.cssClass = cssClass;
	}

	public String getCssStyle() {
		return cssStyle;
	}

	public void setCssStyle(String cssStyle) {
		this.cssStyle = cssStyle;
	}

}
