/*
 * Holds process-wide settings in one shared instance: administrator login, whether built-in
 * authentication is on, role lists, and database and script settings. Most setters ignore null so
 * defaults survive missing input; setDatabaseCatalogName also ignores blank values, while
 * setP4ProtectsScript stores whatever it is given.
 */
package com.welvitro.ccollab.datamodel;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;

public class CollabConfig
{
	public static final CollabConfig instance = new CollabConfig();   

	private String systemAdministrator = "admin";
	private boolean collaboratorAuthentication = true;
	private String administratorRoles = "collabadmin";
	private String userRoles = "collabuser";
	private String databaseMigrationPath = "";
	private String databaseCatalogName = "";
	private String p4ProtectsScript = "";

	private CollabConfig()
	{}

	public void setSystemAdministrator( String systemAdministrator )
	{
		if( systemAdministrator != null )
		{
			this.systemAdministrator = systemAdministrator;
		}
	}

	/**
	 * While collaboratorAuthentication is true this returns "admin" regardless of the stored
	 * value; the stored name only takes effect once it is turned off.
	 */
	public String getSystemAdministrator()
	{
		if( isCollaboratorAuthentication() )
		{
			return "admin";
		}
		return systemAdministrator;
	}
	
	public void setCollaboratorAuthentication( String collaboratorAuthentication )
	{
		if( collaboratorAuthentication != null )
		{
			// BooleanUtils.toBoolean accepts values such as "true", "yes" or "on", ignoring case;
			// anything else, including "", gives false.
			this.collaboratorAuthentication = BooleanUtils.toBoolean( collaboratorAuthentication );
		}
	}

	public boolean isCollaboratorAuthentication()
	{
		return collaboratorAuthentication;
	}
	
	public void setAdminRoles( String roles )
	{
		if( roles != null )
		{
			administratorRoles = roles;
		}
	}
	
	public String getAdminRoles()
	{
		return administratorRoles;
	}		
	
	public String[] getAdminRolesArray()
	{
		// Roles are separated by '|', so "collabadmin|ops" yields two entries, while the default
		// yields one.
		return administratorRoles.split( "\\|" );
	}
	
	public void setUserRoles( String roles )
	{
		if( roles != null )
		{
			userRoles = roles;
		}
	}
	
	public String getUserRoles()
	{
		return userRoles;
	}		
	
	public void setDatabaseMigrationPath( String path )
	{
		if( path != null )
		{
			databaseMigrationPath = path;
		}
	}
	
	public String getDatabaseMigrationPath()
	{
		return databaseMigrationPath;
	}

	public void setDatabaseCatalogName( String name )
	{
		if( StringUtils.isNotBlank( name ) )
		{
			databaseCatalogName = name;
		}
	}

	public String getDatabaseCatalogName()
	{
		return databaseCatalogName;
	}

	public void setP4ProtectsScript( String protectsScript )
	{
		p4ProtectsScript = protectsScript;
	}

	public String getP4ProtectsScript()
	{
		return p4ProtectsScript;
	}	
}
