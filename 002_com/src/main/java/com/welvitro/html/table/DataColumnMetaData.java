/*
 * Adapts an IMetaData descriptor to the column interface. The title and data type come from the
 * metadata, that data type produces the text, HTML and XML content, and the layout settings are
 * fixed. Apart from the descriptor it holds no state, so every setter here ignores its input.
 */
package com.welvitro.html.table;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.encoders.HtmlContentEncoder;
import com.welvitro.html.Browser;
import com.welvitro.metadata.IDataType;
import com.welvitro.metadata.IMetaData;
import com.welvitro.text.AbstractTextDecorator;

import java.util.Properties;

public class DataColumnMetaData implements IDataColumn {
	public DataColumnMetaData(IMetaData metadata) {
		this.metadata = metadata;
	}

	@Override
	public String getTitle() {
		return metadata.getTitle();
	}

	@Override
	public void setTitle(String title) {
	}

	@Override
	public IDataColumn setLeftBorderStyleBit(int borderStyle, boolean set) {
		// Returns itself so that chained calls still work, but the bits are not stored;
		// getLeftBorderClass therefore always reports the full default border as an empty class.
		return this;
	}

	@Override
	public String getLeftBorderClass() {
		return "";
	}

	@Override
	public String getAlignHoriz() {
		return "left";
	}

	@Override
	public boolean canWrap() {
		return false;
	}

	@Override
	public boolean isHeader() {
		return false;
	}

	@Override
	public IDataType getDataType() {
		return metadata.getDataType();
	}

	@Override
	public String getContent(Object data) {
		return metadata.getDataType().getAsText(data);
	}

	@Override
	public String getHtmlContent(Engine engine, Object data, AbstractTextDecorator decorator, Browser browser) {
		String textToDecorate = metadata.getDataType().getAsText(data);
		return decorator.decorate(textToDecorate, HtmlContentEncoder.INSTANCE);
	}

	@Override
	public String getXmlContent(Object data, Properties attributes) {
		return metadata.getDataType().getAsXml(data, attributes);
	}

	@Override
	public String getCssClass() {
		// Null here means no class or style attribute, whereas DataColumn defaults to empty
		// strings.
		return null;
	}

	@Override
	public void setCssClass(String className) {
	}

	@Override
	public String getCssStyle() {
		return null;
	}

	@Override
	public void setCssStyle(String cssStyle) {
	}


	public void setMinimumValue(Object minimum, String text) {
	}

	private IMetaData metadata;
}
