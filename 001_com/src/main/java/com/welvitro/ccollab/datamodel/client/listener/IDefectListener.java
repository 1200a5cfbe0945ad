/*
 * Callback contract for an IDefect, reporting new text, DefectState and external name, plus
 * changed reasons why it can't be fixed, modified or deleted.
 */
package com.welvitro.ccollab.datamodel.client.listener;

import com.welvitro.ccollab.datamodel.client.DefectState;
import com.welvitro.ccollab.datamodel.client.IDefect;

public interface IDefectListener
{
	void textChanged(IDefect source, String value);
	void stateChanged(IDefect source, DefectState value);
	void externalNameChanged(IDefect source, String value);

	void whyNotAllowedToFixChanged(IDefect source, String value);
	void whyNotAllowedToModifyChanged(IDefect source, String value);
	void whyNotAllowedToDeleteChanged(IDefect source, String value);
}
