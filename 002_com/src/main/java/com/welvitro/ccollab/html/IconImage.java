/*
 * Enumerates the icons used by the HTML pages, each tied to an image base name that getName
 * returns. Some constants share one image name: USER_DISABLED and DELETE both map to "delete2",
 * and BULLET_SQUARE_GREEN and LOGOFF both map to "bullet_square_green".
 */
package com.welvitro.ccollab.html;

public enum IconImage
{
	// @formatter:off
	DEFECT_FIXED("bug_green_checked"),
	DEFECT_OPEN("bug_red"),
	DEFECT_EXTERNAL("bug_green_arrow_blue"),
	DEFECT_CREATE("bug_red_add"),
	REPORTS("chart"),
	NETWORK("client_network"),
	WORKFLOW("branch_element"),
	NEW_REVIEW("form_plus"),
	ADD_DOCUMENT("folder_up"),
	GLOBAL_OPTIONS("earth"),
	FINISHED("exit"),
	SEARCH("find"),
	FORM("form_green"),
	FORM_ADD("form_green_add"),
	FORM_DISABLED("form_red"),
	CUSTOM_FIELDS("copy"),
	ADMIN_OPTIONS("gear"),
	HELP("help"),
	HOME("home"),
	PREFERENCES("id_card"),
	LICENSING("lock"),
	EMAIL("mail"),
	CHAT("message"),
	ADD_CHAT("message_add"),
	ARCHIVE("recycle"),
	REFRESH("refresh"),
	USER("user2"), // User icon
	USER_ADMIN("policeman_usa"),
	USER_DISABLED("delete2"), // DISABLED user icon
	USERS("users1"), // Users icon
	GROUP("users_family"), // Group icon
	DELETE("delete2"),
	TRIGGERS("scroll"),
	SCMCONFIG("documents"),
	MOVE_UP("nav_up_green"),
	MOVE_UP_DISABLED("nav_up_gray"),
	MOVE_DOWN("nav_down_green"),
	MOVE_DOWN_DISABLED("nav_down_gray"),
	GEAR_RUN("gear_run"),
	GEAR_PAUSE("gear_pause"),
	MARK_ALL_READ("glasses_check"),
	WORK("wrench"),
	LOGGED_IN("flag_redder"),
	EXTERNAL_DIFF("export1"),
	FOLDER("folder"),
	CSV("table"),
	PRINT("printer"),
	ARCHIVECOPY("archive"),
	BOOKMARK("bookmark"),
	SQL("data"),
	ARROW_DOWN_BLUE("arrow_down_blue"),
	ARROW_UP_BLUE("arrow_up_blue"),
	BULLET_BALL_BLUE("bullet_ball_blue"),
	BULLET_SQUARE_BLUE("bullet_square_blue"),
	BULLET_SQUARE_GREEN("bullet_square_green"),
	MORE_CONTEXT("text_code_add"),
	LOGOFF("bullet_square_green"),
	EXTERNAL_LINK("link"),
	EXTERNAL_LINK_ADD("link_add"),
	BULLET_SQUARE_GREEN_CHECKED("bullet_square_green_checked"),
	BULLET_BALL_GLASS_GREEN_CHECKED("bullet_ball_glass_green_checked"),
	DIALOG_CLOSE("dialog_close");
	// @formatter:on

	private final String name;

	IconImage(String name)
	{
		this.name = name;
	}

	/**
	 * This is the image base name and is separate from the enum's built-in name(): FORM.getName()
	 * gives "form_green", while FORM.name() gives "FORM".
	 */
	public String getName()
	{
		return this.name;
	}
}
