/*
 * Numeric column whose cell links to a defect when the formatted number names one that the engine
 * can load.
 */
package com.welvitro.html.table;

import com.welvitro.ccollab.CollabUtils;
import com.welvitro.ccollab.datamodel.Defect;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.html.Browser;
import com.welvitro.text.AbstractTextDecorator;
import com.welvitro.util.NumberUtils;

public class DataColumnDefectId extends DataColumnNumeric {
	public DataColumnDefectId(String title) {
		super(title);
	}

	@Override
	public String getHtmlContent(Engine engine, Object data, AbstractTextDecorator decorator, Browser browser) {
		// The id is parsed back from the formatted text. With no grouping or decimals, 1234
		// becomes "1234" and parses back; text that will not parse becomes -1 and is looked up
		// like any other id.
		Defect defect = engine.loadEngineObjectById(Defect.class, NumberUtils.parseInteger(getContent(data), -1));
		if (defect != null) {
			return "<a href=\"" + CollabUtils.getDefectURI(defect) + "\">" + super.getHtmlContent(engine, data, decorator, browser) + "</a>";
		} else {
			return super.getHtmlContent(engine, data, decorator, browser);
		}
	}
}
