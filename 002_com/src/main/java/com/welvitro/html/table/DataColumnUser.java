/*
 * Renders users by display name. Text and HTML show that name, and HTML adds a mailto link when
 * the decorator turns the address into a link. XML puts the login in the element and the id, full
 * name and email in attributes; non-user values go to DataColumn.
 */
package com.welvitro.html.table;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.encoders.HtmlContentEncoder;
import com.welvitro.html.Browser;
import com.welvitro.html.HtmlWriter;
import com.welvitro.text.AbstractTextDecorator;

import java.util.Properties;

import org.owasp.esapi.ESAPI;

public class DataColumnUser extends DataColumn {
	public DataColumnUser() {
	}

	public DataColumnUser(String title) {
		super(title);
	}

	@Override
	public boolean canWrap() {
		return true;
	}

	@Override
	public String getContent(Object data) {
		if (data instanceof User) {
			User user = (User) data;
			return user.getDisplayName();
		} else
			return super.getContent(data);
	}

	@Override
	public String getHtmlContent(Engine engine, Object data, AbstractTextDecorator decorator, Browser browser) {
		if (data instanceof User) {
			User user = (User) data;
			String content = ESAPI.encoder().encodeForHTML(user.getDisplayName());
			String email = user.getEmail();
			// An address needs an '@' after at least one character; for example, "@host" or "jo"
			// gets no link.
			if (email.indexOf('@') > 0) {
				// The decorator's output is used only as a test: the link is built here only when
				// that output starts with "<a href", so the decorator decides whether addresses
				// become links.
				String facet = decorator.decorate(email, HtmlContentEncoder.INSTANCE);
				if (facet.startsWith("<a href"))
					content = "<a href=\"mailto:" + ESAPI.encoder().encodeForHTMLAttribute(user.getEmail()) + "\" title=\"Send email\">" + content + "</a>";
			}
			return content;
		} else
			return super.getHtmlContent(engine, data, decorator, browser);
	}

	@Override
	public String getXmlContent(Object data, Properties attributes) {
		if (data instanceof User) {
			User user = (User) data;
			attributes.setProperty("id", String.valueOf(user.getId()));
			attributes.setProperty("full-name", user.getDisplayName());
			attributes.setProperty("email", user.getEmail());
			return HtmlWriter.xmlEncode(user.getLogin());
		} else
			return super.getXmlContent(data, attributes);
	}
}
