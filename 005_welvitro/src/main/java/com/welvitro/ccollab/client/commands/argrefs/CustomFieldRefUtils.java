/*
 * Applies a custom field reference to a metadata object. It finds the field by the reference's
 * title, asks the reference for values in that field's type, checks them, and stores them either
 * as drop-down items or as one string. The two-argument form stores without a user; when a user is
 * given, the user-taking setters are used. A bad field name or value throws
 * CollabClientInvalidInputException before anything is stored.
 */
package com.welvitro.ccollab.client.commands.argrefs;

import com.welvitro.ccollab.client.CollabClientInvalidInputException;
import com.welvitro.ccollab.datamodel.client.IDropDownItem;
import com.welvitro.ccollab.datamodel.MetaDataDescription;
import com.welvitro.ccollab.datamodel.MetaDataObject;
import com.welvitro.ccollab.datamodel.MetaDataUtilities;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.util.SmartBearUtils;
import com.welvitro.util.Strings;

import java.util.List;
import java.util.Set;

/**
 * Enum with no constants, so it has no instances and serves as a holder for static methods.
 */
public enum CustomFieldRefUtils {
	;

	public static void setData(ICustomFieldRef customFieldRef, MetaDataObject metaData) throws CollabClientInvalidInputException {
		setData(customFieldRef, metaData, null);
	}

	public static void setData(ICustomFieldRef customFieldRef, MetaDataObject metaData, User user) throws CollabClientInvalidInputException {
	    String key = customFieldRef.getTitle();
		final MetaDataDescription resolvedField = metaData.getField(key);
		if (resolvedField == null) {
			throw new CollabClientInvalidInputException("No custom field named '" + key + "'");
		}
		final Set<String> values = customFieldRef.getValues(resolvedField.getType());
		// Both selection types go through drop-down items, so a single-selection field is also
		// stored with setMultiSelectItems.
		if (resolvedField.getType() == MetaDataDescription.Type.SELECTION ||
				resolvedField.getType() == MetaDataDescription.Type.MULTI_SELECTION) {
			List<IDropDownItem> dropDownItems = MetaDataUtilities.convertTitlesToDropDownItems(
					values,
					resolvedField.getDropDownItems(true));
			// Getting fewer items back than values requested is treated as at least one title
			// matching no item. The message then lists every valid display name, each in quotes.
			if (dropDownItems.size() < values.size()) {
				throw new CollabClientInvalidInputException("Invalid value for custom field '" +
						resolvedField.getTitle() + "': " +
						"Valid values are " +
						Strings.joinHumanReadable(
								resolvedField.getDropDownItems(true), 
								new Strings.IHumanReadableStringProvider<IDropDownItem>() {
									public String getHumanReadableString(IDropDownItem element) {
										return "'" + element.getDisplayName() + "'";
									}
								}, true, ""));
			}
            if (user == null) {
                metaData.setMultiSelectItems(key, dropDownItems);
            } else {
                metaData.setMultiSelectItems(user, key, dropDownItems);
            }
		} else {
			// Only the first value of the set is stored. A non-null result from validateInput is
			// used as the error text.
			String value = SmartBearUtils.getFirstObject(values);
			final String validationErrorMessage =
				resolvedField.validateInput(value);
			if (validationErrorMessage != null) {
				throw new CollabClientInvalidInputException("Invalid value for custom field '" +
						resolvedField.getTitle() + "': " +
						validationErrorMessage);
			}
	        if (user == null) {
	            metaData.setString(key, value);
	        } else {
	            metaData.setString(user, key, value);
	        }
		}
	}
}
