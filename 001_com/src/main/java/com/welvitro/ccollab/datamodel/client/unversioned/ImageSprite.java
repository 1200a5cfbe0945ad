/*
 * Names the image sprites the client can show; each carries a display text, empty for all but the
 * REWORK constants, which hold "0" to "9" or "9+".
 */
package com.welvitro.ccollab.datamodel.client.unversioned;

public enum ImageSprite
{
	FOLDER(),
	FOLDER_ADDED(),
	FOLDER_INCLUDED_ONLY(),
	FOLDER_INCLUDED(),
	FOLDER_EXCLUDED(),
	FILE(),
	ACCEPTED(),
	CHATTING(),
	DEFECT_FIXED(), 
	DEFECT_EXTERNAL(), 
	DEFECT_OPEN(), 
	UNREAD(),
	ADD_NOTE(),
	FILE_ADDED(), 
	FILE_INCLUDED(), 
	FILE_DELETED(), 
	FILE_EXCLUDED(), 
	FILE_REVERTED(),
	REWORK_0("0"),
	REWORK_1("1"),
	REWORK_2("2"),
	REWORK_3("3"),
	REWORK_4("4"),
	REWORK_5("5"),
	REWORK_6("6"),
	REWORK_7("7"),
	REWORK_8("8"),
	REWORK_9("9"),
	REWORK_9_PLUS("9+");
	
	
	private String displayText;

	/**
	 * Every constant without an argument uses this, so getDisplayText never returns null.
	 */
	private ImageSprite()
	{
		this.displayText = "";
	}
	
	private ImageSprite(String displayText)
	{
		this.displayText = displayText;
	}

	public String getDisplayText()
	{
		return this.displayText;
	}
}
