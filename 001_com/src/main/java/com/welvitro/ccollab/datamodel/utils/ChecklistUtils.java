/*
 * Holds the user-facing messages for checklist administration as public static strings;
 * NOT_EXIST_MSG is a pattern whose %s is meant to be filled by String.format.
 */
package com.welvitro.ccollab.datamodel.utils;

import com.welvitro.ccollab.datamodel.Product;

public class ChecklistUtils {
	/**
	 * These fields are not final, so any code can reassign them at run time and change the message
	 * seen everywhere.
	 */
	public static String ALREADY_ENABLED_MSG = "Checklist is already enabled";
	public static String ALREADY_DISABLED_MSG = "Checklist is already disabled";
	public static String TWO_ENABLED_WITH_THE_SAME_TITLE_MSG = "You cannot have two enabled checklists "
			+ "with the same title, disable or rename the old checklist with this title first.";
	public static String NOT_EXIST_MSG = "Checklist doesn't exist with %s";

	public static String CANNOT_MODIFY_CHECKLIST_IN_USE_MSG = "You cannot modify this checklist because it is in use "
			+ "by an active review template. Disable the template or remove this checklist from it to enable editing.";

	public static String EMPTY_NAME_MSG = "Checklists must have a non-empty name.";
	public static String NO_VALID_ITEMS_MSG = "No valid checklist items were given, there must be at least 1 item in every checklist.";
	public static String DUPLICATE_ITEMS_MSG = "You cannot have duplicate checklist items.";

	/**
	 * Built once during class initialization from Product.current, so the edition name is fixed
	 * when this class is first used.
	 */
	public static String DOES_NOT_SUPPORT_MSG = "Checklist administration is not available in this edition of "
			+ Product.current.getProductName();
}
