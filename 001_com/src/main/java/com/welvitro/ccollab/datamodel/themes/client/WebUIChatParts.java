/*
 * Resolves the chat view's style values by their Chat_ keys through getValueDef: balloon colors,
 * defect, file, checklist and signing status colors, and two opacities. Each has a fixed default
 * that is used when the theme lacks that part.
 */
package com.welvitro.ccollab.datamodel.themes.client;

import com.welvitro.ccollab.datamodel.themes.IWebUIChatParts;
import com.welvitro.ccollab.datamodel.themes.IWebUIThemePart;

import java.util.Map;

public class WebUIChatParts extends WebUIBaseParts implements IWebUIChatParts {
	public WebUIChatParts(Map<String, IWebUIThemePart> themeParts) {
		super(themeParts);
	}

	WebUIChatParts() {
	}

	@Override
	public String getBalloonBackgroundColor() {
		// Background and border default to the same color for both normal and unread balloons, so
		// the border only stands out once a theme overrides one of them.
		return getValueDef("Chat_BalloonBackgroundColor", "#f1f1f3");
	}

	@Override
	public String getBalloonBorderColor() {
		return getValueDef("Chat_BalloonBorderColor", "#f1f1f3");
	}

	@Override
	public String getBalloonTextColor() {
		return getValueDef("Chat_BalloonTextColor", "#000000");
	}

	@Override
	public String getBalloonDisabledTextColor() {
		// The disabled text defaults, here and for unread balloons, share #dfdfdf.
		return getValueDef("Chat_BalloonDisabledTextColor", "#dfdfdf");
	}

	@Override
	public String getBalloonUnreadBackgroundColor() {
		return getValueDef("Chat_BalloonUnreadBackgroundColor", "#ffff90");
	}

	@Override
	public String getBalloonUnreadBorderColor() {
		return getValueDef("Chat_BalloonUnreadBorderColor", "#ffff90");
	}

	@Override
	public String getBalloonUnreadTextColor() {
		return getValueDef("Chat_BalloonUnreadTextColor", "#000000");
	}

	@Override
	public String getBalloonUnreadDisabledTextColor() {
		return getValueDef("Chat_BalloonUnreadDisabledTextColor", "#dfdfdf");
	}

	@Override
	public String getCreatedDefectTextColor() {
		// Created and opened defect text share the #bd0000 default. The same value also serves
		// not-external defects, removed files and unchecked checklist items.
		return getValueDef("Chat_CreatedDefectTextColor", "#bd0000");
	}

	@Override
	public String getOpenedDefectTextColor() {
		return getValueDef("Chat_OpenedDefectTextColor", "#bd0000");
	}

	@Override
	public String getFixedDefectTextColor() {
		// #009700 is the shared default for fixed defects, uploaded files, checked checklist items
		// and accepted status.
		return getValueDef("Chat_FixedDefectTextColor", "#009700");
	}

	@Override
	public String getExternalDefectTextColor() {
		return getValueDef("Chat_ExternalDefectTextColor", "#3FB3FF");
	}

	@Override
	public String getNotExternalDefectTextColor() {
		return getValueDef("Chat_NotExternalDefectTextColor", "#bd0000");
	}

	@Override
	public String getChangedDefectTextColor() {
		// Changed and deleted defect text have defaults of their own, #231f20 and #808184, which
		// no other chat part shares.
		return getValueDef("Chat_ChangedDefectTextColor", "#231f20");
	}

	@Override
	public String getDeletedDefectTextColor() {
		return getValueDef("Chat_DeletedDefectTextColor", "#808184");
	}

	@Override
	public String getUploadedFileTextColor() {
		return getValueDef("Chat_UploadedFileTextColor", "#009700");
	}

	@Override
	public String getRemovedFileTextColor() {
		return getValueDef("Chat_RemovedFileTextColor", "#bd0000");
	}

	@Override
	public String getCheckedChecklistItemTextColor() {
		return getValueDef("Chat_CheckedChecklistItemTextColor", "#009700");
	}

	@Override
	public String getUncheckedChecklistItemTextColor() {
		return getValueDef("Chat_UncheckedChecklistItemTextColor", "#bd0000");
	}

	@Override
	public String getSignedTextColor() {
		// Signed, declined-to-sign and moved text all default to #c9c8c8.
		return getValueDef("Chat_SignedTextColor", "#c9c8c8");
	}

	@Override
	public String getAcceptedTextColor() {
		return getValueDef("Chat_AcceptedTextColor", "#009700");
	}

	@Override
	public String getDeclinedToSignTextColor() {
		return getValueDef("Chat_DeclinedToSignTextColor", "#c9c8c8");
	}

	@Override
	public String getMovedTextColor() {
		return getValueDef("Chat_MovedTextColor", "#c9c8c8");
	}

	@Override
	public String getOpenedDefectBackgroundColor() {
		// Each defect background default has a separate border default, paired for opened, fixed
		// and external defects.
		return getValueDef("Chat_OpenedDefectBackgroundColor", "#f9dcde");
	}

	@Override
	public String getOpenedDefectBorderColor() {
		return getValueDef("Chat_OpenedDefectBorderColor", "#e8d3d2");
	}

	@Override
	public String getFixedDefectBackgroundColor() {
		return getValueDef("Chat_FixedDefectBackgroundColor", "#cdebcf");
	}

	@Override
	public String getFixedDefectBorderColor() {
		return getValueDef("Chat_FixedDefectBorderColor", "#c5ddc7");
	}

	@Override
	public String getExternalDefectBackgroundColor() {
		return getValueDef("Chat_ExternalDefectBackgroundColor", "#e1e9fc");
	}

	@Override
	public String getExternalDefectBorderColor() {
		return getValueDef("Chat_ExternalDefectBorderColor", "#d4deea");
	}

	@Override
	public String getDefectsOpacityValue() {
		// Opacities come back as strings like the colors, not as numbers: 0.4 here and 0.8 for
		// borders.
		return getValueDef("Chat_DefectsOpacityValue", "0.4");
	}

	@Override
	public String getDefectsBorderOpacityValue() {
		return getValueDef("Chat_DefectsBorderOpacityValue", "0.8");
	}

}
