package com.welvitro.ccollab.datamodel;

import org.apache.commons.lang.StringUtils;

/**
 * ExternalLink engine object based on ExternalLinkData DataObjectBase class.
 * 
 */
public class ExternalLink extends EngineObjectBase<ExternalLink, ExternalLinkData>
{
	/**
	 * Engine object constructor initialized with the engine and underlying data object.
	 *
	 * @param engine the engine.
	 * @param data the underlying data object.
	 */
	public ExternalLink(Engine engine, ExternalLinkData data) {
		super(engine, data);
	}
    
	/**
	 * An empty array of these objects, for convenience.
	 */
	public static final ExternalLink[] EMPTY_ARRAY = new ExternalLink[0];

	
	/**
	 * The title of the external link. 
	 */					
	public String getTitle()
	{
		return data.title;
	}

	/**
	 * Sets the title of this external link.
	 * @param title The title for external link. Blank values are ignored.
	 */
	public void setTitle(String title)
	{
		// A blank or null title leaves the previous title in place.
		if (StringUtils.isNotBlank(title))
		{
			data.title = title;
		}
	}

	/**
	 * The regex string.
	 */					
	public String getRegex()
	{
		return data.regex;
	}

	/**
	 * Sets the regex string.
	 * @param regex REGEXP to parse external link with.
	 */
	public void setRegex(String regex)
	{
		// Unlike title and urlFormat, a blank regex is stored. Null is stored as empty, which
		// makes the link trivial.
		data.regex = StringUtils.defaultString(regex);
	}

	/**
	 * The format of external link.
	 */					
	public String getUrlFormat()
	{
		return data.urlFormat;
	}

	/**
	 * Sets the format of external link.
	 * @param urlFormat External link string that is parsed to build an actual URL 
	 *  based on the parsed text. Blank values are ignored.
	 */
	public void setUrlFormat(String urlFormat)
	{
		if (StringUtils.isNotBlank(urlFormat))
		{
			data.urlFormat = urlFormat;
		}
	}

	/**
	 * The tooltip applied to the link. If no tooltip was specified, the url is used as tooltip
	 */					
	public String getTooltip()
	{
		// Falls back to the URL format when the stored tooltip is null or empty.
		return StringUtils.defaultIfEmpty(data.toolTip, data.urlFormat);
	}

	/**
	 * Set the tooltip of the link.
	 * @param tooltip The tooltip of the link; null is stored as empty
	 */
	public void setTooltip(String tooltip)
	{
		data.toolTip = StringUtils.defaultString(tooltip);
	}

	/**
	 * Determine if the external link regular expression is case sensitive or not.
	 * @return true if the regular expression is case sensitive
	 */
	public boolean isCaseSensitive()
	{
		// Stored as a Y/N character. Any value other than CHAR_Y reads as false.
		return Engine.CHAR_Y.equals(data.caseSensitive);
	}

	/**
	 * Set the whether the external link regular expression is case sensitive or not.
	 * @param caseSensitive whether the regular external link regular expression is case sensitive or not.
	 */
	public void setCaseSensitive(boolean caseSensitive)
	{
		data.caseSensitive = caseSensitive ? Engine.CHAR_Y : Engine.CHAR_N;
	}
	
	/**
	 * Gets whether an external link is "trivial".
	 * 
	 * @return If the external link is trivial (has a blank pattern or blank link template)
	 */
	public boolean isTrivial()
	{
		// A link is trivial when either the pattern or the URL template is blank, including
		// whitespace-only.
		return StringUtils.isBlank(getUrlFormat()) || StringUtils.isBlank(getRegex());
	}
}
