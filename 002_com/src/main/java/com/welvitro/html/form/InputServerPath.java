/*
 * Text field for a path on the server, 60 characters wide and at most 1024 long. It can require a
 * value, an existing file or an existing directory.
 */
package com.welvitro.html.form;

import java.io.File;

/**
 * Text field for a path on the server's file system, optionally checked to name an existing file
 * or directory there.
 */
public class InputServerPath extends InputText
{
	private boolean requireInput = true;
	private boolean requireFile = false;
	private boolean requireDirectory = false;

	public InputServerPath()
	{
		setWidth( 60 );
		setMaxLength( 1024 );
	}

	@Override
	public String validateImpl()
	{
		String problem = super.validateImpl();
		if ( problem != null )
		{
			return problem;
		}
		String path = getValue();
		if ( path == null || path.trim().length() == 0 )
		{
			// Blank fails by default; setRequireInput(false) lets an empty path pass.
			return requireInput ? "cannot be left blank." : null;
		}
		// A relative path is resolved by java.io.File against the server process's working
		// directory. A path is never both a file and a directory, so setting both requirements
		// makes every path fail.
		File file = new File( path.trim() );
		if ( requireFile && !file.isFile() )
		{
			return "must name an existing file on the server.";
		}
		if ( requireDirectory && !file.isDirectory() )
		{
			return "must name an existing directory on the server.";
		}
		return null;
	}

	public void setRequireInput( boolean requireInput )
	{
		this.requireInput = requireInput;
	}

	public void setRequireFile( boolean requireFile )
	{
		this.requireFile = requireFile;
	}

	public void setRequireDirectory( boolean requireDirectory )
	{
		this.requireDirectory = requireDirectory;
	}
}
