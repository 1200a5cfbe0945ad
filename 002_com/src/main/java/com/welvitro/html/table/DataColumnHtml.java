package com.welvitro.html.table;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.html.Browser;
import com.welvitro.text.AbstractTextDecorator;

public class DataColumnHtml extends DataColumn {
	public DataColumnHtml() {
	}

	public DataColumnHtml(String title) {
		super(title);
	}

	public DataColumnHtml(String title, boolean allowWrap) {
		super(title);
		wrap = allowWrap;
	}

	@Override
	public boolean canWrap() {
		return wrap;
	}

	@Override
	public String getHtmlContent(Engine engine, Object data, AbstractTextDecorator decorator, Browser browser) {
		// The assumption here is that HTML was pre-encoded according to the
		// desired writer-browser
		// compatibility, and that the HTML is self-contained -- it doesn't
		// contain tags that would
		// affect the rest of the output.
		return data.toString();
	}

	private boolean wrap = false;
}
