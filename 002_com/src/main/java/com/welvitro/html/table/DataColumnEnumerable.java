/*
 * Renders drop-down items by their display name. In HTML the first line of the item's help text
 * becomes a hover title, and in XML the stored value becomes the element text. For other objects,
 * text and HTML use toString, and XML falls back to DataColumn.
 */
package com.welvitro.html.table;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.client.IDropDownItem;
import com.welvitro.html.Browser;
import com.welvitro.html.HtmlWriter;
import com.welvitro.text.AbstractTextDecorator;

import java.util.Properties;

import org.owasp.esapi.ESAPI;

public class DataColumnEnumerable extends DataColumn {
	public DataColumnEnumerable() {
	}

	public DataColumnEnumerable(String title) {
		super(title);
	}

	@Override
	public String getContent(Object o) {
		if (o instanceof IDropDownItem) {
			IDropDownItem en = (IDropDownItem) o;
			return en.getDisplayName();
		}
		return o.toString();
	}

	@Override
	public String getHtmlContent(Engine engine, Object o, AbstractTextDecorator decorator, Browser browser) {
		if (o instanceof IDropDownItem) {
			IDropDownItem en = (IDropDownItem) o;
			String desc = en.getHelpText();
			// Only the first line of the help text is kept, trimmed; for example, "Major\nSee
			// policy" gives the tooltip "Major".
			int lineEnd = desc.indexOf('\n');
			if (lineEnd >= 0)
				desc = desc.substring(0, lineEnd).trim();
			return "<span title=\"" + HtmlWriter.quotedEncode(desc) + "\">" + ESAPI.encoder().encodeForHTML(en.getDisplayName()) + "</span>";
		} else
			return ESAPI.encoder().encodeForHTML(getContent(o));
	}

	@Override
	public String getXmlContent(Object data, Properties attributes) {
		if (data instanceof IDropDownItem) {
			IDropDownItem en = (IDropDownItem) data;
			// The display name goes out as the text attribute, while the element body carries the
			// stored value.
			attributes.setProperty("text", en.getDisplayName());
			return HtmlWriter.xmlEncode(en.getValue());
		} else
			return super.getXmlContent(data, attributes);
	}
}
