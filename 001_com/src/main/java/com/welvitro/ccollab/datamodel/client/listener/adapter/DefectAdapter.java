package com.welvitro.ccollab.datamodel.client.listener.adapter;

import com.welvitro.ccollab.datamodel.client.DefectState;
import com.welvitro.ccollab.datamodel.client.IDefect;
import com.welvitro.ccollab.datamodel.client.listener.IDefectListener;

/**
 * See {@link IDefectListener} for documentation on each method
 */
public class DefectAdapter implements IDefectListener {
	/**
	 * Every callback here is empty; a subclass overrides only the events it handles.
	 */
	@Override
	public void textChanged(IDefect defect,String text) {
	}

	@Override
	public void stateChanged(IDefect defect,DefectState state) {
	}

	@Override
	public void externalNameChanged(IDefect defect,String externalName) {
	}

	@Override
	public void whyNotAllowedToFixChanged(IDefect defect,String whyNotAllowedToFix) {
	}

	@Override
	public void whyNotAllowedToModifyChanged(IDefect defect,String whyNotAllowedToModify) {
	}

	@Override
	public void whyNotAllowedToDeleteChanged(IDefect defect,String whyNotAllowedToDelete) {
	}

	/**
	 * Initializes a property change listener by firing each property.  This gives the listener the initial starting
	 * state of the object.
	 *
	 * @param defect the object being listened to
	 * @param listener the listener to populate
	 */
	public static void init(IDefect defect,IDefectListener listener)
	{
		// All six properties are fired in this fixed order: text and state first, then the reason
		// strings. Reordering changes what a listener has already seen when each callback runs.
		listener.textChanged(defect,defect.getText());
		listener.stateChanged(defect,defect.getState());
		listener.externalNameChanged(defect,defect.getExternalName());
		listener.whyNotAllowedToFixChanged(defect,defect.getWhyNotAllowedToFix());
		listener.whyNotAllowedToModifyChanged(defect,defect.getWhyNotAllowedToModify());
		listener.whyNotAllowedToDeleteChanged(defect,defect.getWhyNotAllowedToDelete());
	}
}
