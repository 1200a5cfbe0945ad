package com.welvitro.jsonrpc.review;

/**
 * One file version; date and version type are plain strings, not typed values.
 */
public interface Version 
	extends BaseVersionDescriptor
{
	/** The file version id. */
	Integer getId();
	void setId( Integer value );
	
	/** The comment of the version for SVN, Git, etc. is the commit comment. */
	String getComment();
	void setComment( String value );
	
	/** The date of the version. */
	String getDate();
	void setDate( String value );
	
	String getName();
	void setName( String value );

	String getFileType(); /* nullable */
	void setFileType( String value );
	
	/** The type of change that occurred to this revision version (added, deleted, modified, etc.). */
	String getChangeType();
	void setChangeType( String value );

	/** The title of the version. */
	String getTitle();
	void setTitle( String value );
	
	/** The number of pages in an image or pdf file. */
	Integer getNumPages();
	void setNumPages( Integer value );
	
	/** The version type (checkedin, local, url, printed). */
	String getVersionType();
	/**
	 * Listed values match Source constant names in lower case, so compare with equalsIgnoreCase.
	 */
	void setVersionType( String value );
	
	/** The local path to the version. */
	String getPath();
	void setPath( String value );
	
	/** The file author. */
	String getAuthor();
	void setAuthor( String value );
}
