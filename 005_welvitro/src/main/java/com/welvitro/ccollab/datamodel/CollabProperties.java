/*
 * Holds application-wide settings in one shared Properties instance, seeded with defaults for the
 * administrator name, authentication mode, admin and user role names, and the migration data path.
 * Each setter ignores null, so the default or earlier value stays in place.
 */
package com.welvitro.ccollab.datamodel;

import java.util.Properties;

import org.apache.commons.lang.BooleanUtils;

public class CollabProperties extends Properties
{
	public final static CollabProperties instance = new CollabProperties();
	
	private final static String SYSTEM_ADMINISTRATOR = "system-administrator";
	private final static String COLLABORATOR_AUTHENTICATION = "collaborator-authentication";
	private final static String ADMINISTRATOR_ROLES = "admin-roles";
	private final static String USER_ROLES = "user-roles";
	private final static String DATABASE_MIGRATION_DATA_FILE_PATH = "database-migration-data-path";
	
	//Instantiate instance with all defaults here.
	private CollabProperties()
	{
		super();
		
		setProperty(SYSTEM_ADMINISTRATOR, "admin");
		setProperty(COLLABORATOR_AUTHENTICATION, "true");
		setProperty(ADMINISTRATOR_ROLES, "collabadmin");
		setProperty(USER_ROLES, "collabuser");
		// The migration path defaults to an empty string rather than null, so
		// getDatabaseMigrationPath returns a string even before it is set.
		setProperty(DATABASE_MIGRATION_DATA_FILE_PATH, "");
		
	}

	public void setSystemAdministrator( String systemAdministrator )
	{
		if (systemAdministrator != null)
			setProperty(SYSTEM_ADMINISTRATOR, systemAdministrator);
	}
	
	public String getSystemAdministrator()
	{
		// While collaborator authentication is on, the stored administrator name is ignored and
		// "admin" is returned.
		if (isCollaboratorAuthentication())
			return "admin";
		else
			return getProperty(SYSTEM_ADMINISTRATOR);
	}
	
	public void setCollaboratorAuthentication( String collaboratorAuthentication )
	{
		if (collaboratorAuthentication != null)
			setProperty(COLLABORATOR_AUTHENTICATION, collaboratorAuthentication);
	}
	
	public boolean isCollaboratorAuthentication()
	{
		// BooleanUtils reads "true", "yes" or "on" in any case as true. Any other text, or a
		// missing property, reads as false.
		return BooleanUtils.toBoolean(getProperty(COLLABORATOR_AUTHENTICATION));
	}
	
	public void setAdminRoles( String roles )
	{
		if (roles != null)
			setProperty(ADMINISTRATOR_ROLES, roles);
	}
	
	public void setUserRoles( String roles )
	{
		if (roles != null)
			setProperty(USER_ROLES, roles);
	}

	public void setDatabaseMigrationPath( String path )
	{
		if (path != null)
			setProperty(DATABASE_MIGRATION_DATA_FILE_PATH, path);
	}
	
	public String getDatabaseMigrationPath()
	{
		return getProperty(DATABASE_MIGRATION_DATA_FILE_PATH);
	}
}
