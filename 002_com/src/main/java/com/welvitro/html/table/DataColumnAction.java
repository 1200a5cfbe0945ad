/*
 * Renders cells that hold actions as HTML. A collection is first copied into an IAction array;
 * then each non-null action becomes either a bracketed link or its encoded title alone. Any other
 * data falls back to the plain text rendering of DataColumn.
 */
package com.welvitro.html.table;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.html.Browser;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.IAction;
import com.welvitro.text.AbstractTextDecorator;

import java.util.Collection;

import org.apache.commons.lang.StringUtils;
import org.owasp.esapi.ESAPI;

public class DataColumnAction extends DataColumn {
	public DataColumnAction() {
	}

	public DataColumnAction(String title) {
		super(title);
	}

	@Override
	public String getHtmlContent(Engine engine, Object data, AbstractTextDecorator decorator, Browser browser) {
		// Collections are copied into an IAction array so that both input shapes share the loop
		// below.
		if (data instanceof Collection) {
			Collection<?> c = (Collection<?>) data;
			data = c.toArray(new IAction[c.size()]);
		}
		if (data instanceof IAction[]) {
			// Actions with a URL or tooltip become links; the rest are plain titles
			IAction[] actions = (IAction[]) data;
			// The 60 characters per action only size the buffer; the output may be longer.
			StringBuilder result = new StringBuilder(actions.length * 60);
			for (int k = 0; k < actions.length; k++)
				if (actions[k] != null) {
					// A link is built when the URL or the tooltip is non-null, even if it is
					// blank; for example, a blank URL with a tooltip yields an anchor with only a
					// title attribute.
					if (actions[k].getUrl() != null || actions[k].getTooltip() != null) {
						result.append("<a");
						if (StringUtils.isNotBlank(actions[k].getUrl())) {
							result.append(" href=\"");
							result.append(actions[k].getUrl());
							result.append('\"');
							// Only plain http URLs open in a new window; https and relative URLs
							// do not.
							if (actions[k].getUrl().startsWith("http://"))
								result.append(" target=\"_blank\"");
						}
						if (StringUtils.isNotBlank(actions[k].getTooltip())) {
							result.append(" title=\"");
							result.append(HtmlWriter.quotedEncode(actions[k].getTooltip()));
							result.append('\"');
						}
						if (StringUtils.isNotBlank(actions[k].getOnClick())) {
							result.append(" onclick=\"");
							result.append(actions[k].getOnClick());
							result.append('\"');
						}
						result.append('>');
						// Linked titles are bracketed and followed by a space, as in "[Edit]</a>
						// ", while plain titles get neither brackets nor a trailing space.
						result.append('[');
						result.append(ESAPI.encoder().encodeForHTML(actions[k].getTitle()));
						result.append(']');
						result.append("</a> ");
					} else
						result.append(ESAPI.encoder().encodeForHTML(actions[k].getTitle()));
				}
			return result.toString();
		} else
			return super.getHtmlContent(engine, data, decorator, browser);
	}
}
