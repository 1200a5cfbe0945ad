/*
 * Saves, clears, prompts for or lists global configuration options. validate and execute share one
 * branch structure keyed on which of key, value, legacyArg1 and legacyArg2 are present. validate
 * rejects the password key and unknown keys before execute writes anything. With no key, execute
 * lists every option, grouped by SCM system. With a key but no value, it prompts for the value.
 * Otherwise it saves directly, which also covers the legacy three- and four-argument forms. The
 * key "collab" is always mapped to "url".
 */
package com.welvitro.ccollab.client.commands;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.beans.ConfigOptions;
import com.welvitro.beans.ConfigUtils;
import com.welvitro.beans.GlobalOptions;
import com.welvitro.beans.ScmOptions;
import com.welvitro.beans.ValidateBean;
import com.welvitro.beans.ValidateBeanUtils;
import com.welvitro.ccollab.client.CollabClientInvalidInputException;
import com.welvitro.scm.IScmSystem;
import org.apache.commons.lang3.ObjectUtils;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.SortedSet;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * set global option
 */
public class CommandSet extends Command implements ICliCommand
{
	public static final String SMART_BEAR_PREFERENCE_FILE = "Smart Bear Preference File";

	public static final ICommandDescriptor DESCRIPTOR = new SimpleCommandDescriptor(
		CommandSet.class,
		"set",
		"Save a global option setting") {
		// The text is fixed and does not depend on the scm argument.
		@Override
		public String getLongDescription(IScmSystem scm)
		{
			return "Save a global option setting in a config file, so it will be set "
				+ "upon subsequent invocations of 'ccollab'.  "
				+ "To clear a global option setting, set it to \"\".  "
				+ "Global options saved by 'ccollab set' are overridden by options "
				+ "specified on the command-line.\n\n"
				+ "With the exception of 'password', any global option can be saved "
				+ "using this command.  For the list of global options run 'ccollab help global-options'.\n\n"
				+ "Examples:\n"
				+ "\tccollab set url http://collab.mycompany.com\n"
				+ "\tccollab set user myusername\n\n"
				+ "If the <value> argument is not supplied on the command-line, 'ccollab set' will prompt for it.\n\n"
				+ "If no arguments are supplied on the command-line, 'ccollab set' "
				+ "will print the current values of all the global options.\n\n"
				+ "Note that the user should run 'ccollab login' in order to "
				+ "save the global option 'password'.";
		}
	};

	@ValidateBean.Optional
	@Command.Argument
	@ValidateBean.Ordering(1)
	@ValidateBean.Description( "Key to save" )
	public void setKey( String key )
	{
		this.key = key;
	}

	public String getKey()
	{
		return key;
	}

	@ValidateBean.Optional
	@Command.Argument
	@ValidateBean.Ordering(2)
	@ValidateBean.Description( "Value to save" )
	public void setValue( String value )
	{
		this.value = value;
	}

	public String getValue()
	{
		return value;
	}

	/**
	 * legacyArg1 and legacyArg2 exist only to accept the older forms 'set collab URL USER
	 * [PASSWORD]' and 'set scmconfig KEY VALUE'.
	 */
	@ValidateBean.Undocumented
	@Command.Argument
	@ValidateBean.Optional
	@ValidateBean.Ordering(3)
	@ValidateBean.Description( "For backwards compatibility - no longer used" )
	public void setLegacyArg1( String legacyArg1 )
	{
		this.legacyArg1 = legacyArg1;
	}

	public String getLegacyArg1()
	{
		return legacyArg1;
	}

	@ValidateBean.Undocumented
	@Command.Argument
	@ValidateBean.Optional
	@ValidateBean.Ordering(4)
	@ValidateBean.Description( "For backwards compatibility - no longer used" )
	public void setLegacyArg2( String legacyArg2 )
	{
		this.legacyArg2 = legacyArg2;
	}

	public String getLegacyArg2()
	{
		return legacyArg2;
	}


	/**
	 * @param undoc - iff true, undocumented options are displayed too
	 */
	@ValidateBean.Optional
	@ValidateBean.Undocumented
	@ValidateBean.Description("Display undocumented options")
	public void setUndoc( Boolean undoc )
	{
		this.undoc = undoc;
	}

	public Boolean isUndoc()
	{
		return undoc;
	}

	@Override
	public boolean needsLogin()
	{
		return false;
	}

	@Override
	public boolean overrideNonInteractive()
	{
		return false;
	}

	@Override
	public boolean overrideQuiet()
	{
		return false;
	}

	@Override
	public void validate() throws ValidateBean.ValidationException
	{
		// A null key means listing mode, which needs no checks.
		super.validate();

		if( key != null )
		{
			// Rejected here as well as in the scmconfig branch, so no branch of execute can write
			// the password through a direct key.
			if( key.equalsIgnoreCase( "password" ) ) {
				throw passwordNotSaved();
			}

			if( value == null )
			{
				// Validates the key by clearing it, passing "" which validateConfig turns into
				// null. "collab" is skipped because execute maps it to "url".
				if( !key.equalsIgnoreCase( "collab" ) ) {
					//clearing configuration
					validateConfig( key, "" );
				}
			}
			else if( legacyArg1 == null )
			{
				//save configuration
				if( key.equalsIgnoreCase( "collab" ) ) {
					validateConfig( "url", value );
				} else {
					validateConfig( key, value );
				}
			}
			else if( "scmconfig".equalsIgnoreCase( key )
					&& legacyArg2 == null )
			{
				if( value.equalsIgnoreCase( "password" ) ) {
					throw passwordNotSaved();
				}
				validateConfig( value, legacyArg1 );
			}
			else if ( "collab".equalsIgnoreCase( key ) )
			{
				// 'set collab URL USER' validates both url and user. A fourth argument, the
				// password, is refused.
				validateConfig( "url", value );
				validateConfig( "user", legacyArg1 );

				if ( legacyArg2 != null )
					throw passwordNotSaved();
			}
			else
			{
				// For example, 'set user a b' has a third argument but matches neither legacy
				// form.
				throw new ValidateBean.ValidationException( "Too many arguments" );
			}
		}
	}

	protected void executeJson( IProgressMonitor monitor ) throws CollabClientException
	{
		// The same local save runs after the warning, because the command touches only the client
		// configuration.
		monitor.subTask( "Warning: This is client side operation only and no JSON API protocol provided!" );
		execute( monitor );
	}

	protected void execute( IProgressMonitor monitor ) throws CollabClientException
	{
		try
		{
			if( key == null ) {
				//just show what's there
				monitor.subTask( "Current Global Option Settings:\n" );

				for( Map.Entry<IScmSystem, SortedSet<ValidateBeanUtils.ValidateBeanProperty<? extends ConfigOptions>>> optionGroup : ConfigUtils.getConfigProperties().entrySet() )
				{
					boolean indent;

					// A null group key holds the options that apply to all systems; the other
					// groups get a heading and a three-space indent.
					if ( optionGroup.getKey() != null )
					{
						indent = true;
						monitor.subTask( "(" + optionGroup.getKey().getName() + " only)\n" );
					}
					else
					{
						indent = false;
					}

					for( ValidateBeanUtils.ValidateBeanProperty<? extends ConfigOptions> option : optionGroup.getValue() ) {
						// Undocumented options appear only when undoc is true, and options without
						// command-line affinity never appear. An entry prints as, for example, "
						// token (Undocumented) = (Empty)".
						if ( option.isUndocumented() && !isUndoc() )
							continue;
	
						if (!option.hasAffinity(ValidateBean.ClientAffinity.Client.CMDLINE))
							continue;
	
						StringBuilder print = new StringBuilder();
	
						if ( indent )
							print.append( "   " );
	
						print.append( option.token );
	
						if ( option.isUndocumented() )
							print.append( " (Undocumented)" );

						print.append( " = " );

						print.append( getOptionValueToPrint( option ) );
	
						monitor.subTask( print.toString() );
					}

					monitor.subTask( " " );
				}

				monitor.subTask( "Run 'ccollab help global-options' for help on Global Options" );
			} else if( value == null ) {
				// simulate interactive set

				//for backward compatibility, if key is "collab", change it to "url"
				if( key.equalsIgnoreCase( "collab" ) ) {
					// The remapped key is stored back in the field, so the save below writes
					// "url".
					key = "url";
				}

				// The key is looked up among global options first, then among SCM options;
				// validate has already rejected unknown keys.
				final ValidateBeanUtils.ValidateBeanProperty<? extends ConfigOptions> option =
					ObjectUtils.defaultIfNull(
						ValidateBeanUtils.getValidateBeanProperty( key, GlobalOptions.class ),
						ValidateBeanUtils.getValidateBeanProperty( key, ScmOptions.class )
					);

				monitor.subTask( "Setting Global Option '" + option.token + "' - " + option.description );
				monitor.subTask( "Current value of '" + option.token + "' = " + getOptionValueToPrint( option ) );

				String newValue;
				String prompt = "Enter new value for '" + option.token + "'";

				// Password options are read with the password prompt; others use a plain prompt
				// with no default.
				if( option.isPassword() ) {
					newValue = getClient().askUserPassword( prompt );
				} else {
					newValue = getClient().askUser( prompt, null );
				}

				try {
					final String saveConfig = saveConfig( key, newValue );
					monitor.subTask( saveConfig );
				} catch (ValidateBean.ValidationException e) {
					// A validation failure on the entered value is reported as invalid input
					// rather than as a configuration error.
					throw new CollabClientInvalidInputException( e.getMessage(), e );
				}

			} else if( legacyArg1 == null ) {
				//if we have a single value, that's the value for the key we're setting
				if( key.equalsIgnoreCase( "collab" ) ) {
					//for backward compatibility
					monitor.subTask( saveConfig( "url", value ) );
				} else {
					monitor.subTask( saveConfig( key, value ) );
				}
			} else if( "scmconfig".equalsIgnoreCase( key )
					&& legacyArg2 == null )
			{
				// Saves under the key given as the second argument, as traced in validate.
				monitor.subTask( saveConfig( value, legacyArg1 ) );
			} else if ( "collab".equalsIgnoreCase( key ) )
			{
				// The optional password write below follows the four-argument legacy form, which
				// validate refuses.
				monitor.subTask( saveConfig( "url", value ) );
				monitor.subTask( saveConfig( "user", legacyArg1 ) );
				if ( legacyArg2 != null )
				{
					monitor.subTask( saveConfig( "password", legacyArg2 ) );
				}
			}

		} catch ( IOException e ) {
			throw new CollabClientException( "Could not save configuration setting", e );
		}
	}

	/**
	 * The password is never saved through 'set': 'ccollab login' changes it.
	 */
	private static ValidateBean.ValidationException passwordNotSaved()
	{
		return new ValidateBean.ValidationException(
			"Cannot save configuration option '"
				+ "password" + "' via 'set' command.\n"
				+ "Run 'ccollab login' to change your password."
		);
	}

	private static void validateConfig( String key, String value )
		throws ValidateBean.ValidationException {

		try {
			// An empty value is passed as null. Any IllegalArgumentException is reported as an
			// unknown key.
			ConfigUtils.validateConfig( key, StringUtils.defaultIfEmpty( value, null ) );
		} catch ( IllegalArgumentException e ) {
			throw new ValidateBean.ValidationException(
				"key '" + key + "' is not a valid global option.\n"
				+ "Run \"ccollab help global-options\" for the list of valid global options"
			);
		}
	}

	private String getOptionValueToPrint( ValidateBeanUtils.ValidateBeanProperty<? extends ConfigOptions> option )
	{
		String rawValue;
		// The current value is read from the global or SCM options bean that the property belongs
		// to; any other bean type is an error.
		if ( GlobalOptions.class.equals( option.beanType ) )
		{
			rawValue = ObjectUtils.toString( ValidateBeanUtils.get( option, (GlobalOptions) getGlobalOptions() ) );
		}
		else if ( ScmOptions.class.equals( option.beanType ) )
		{
			rawValue = ObjectUtils.toString( ValidateBeanUtils.get( option, (ScmOptions) getScmOptions() ) );
		}
		else
		{
			throw new RuntimeException( "Unexpected ConfigOptions type: " + option.beanType );
		}

		// A non-empty password prints as a mask; an empty one falls through and shows as
		// "(Empty)".
		if ( option.isPassword() && StringUtils.isNotEmpty( rawValue ) )
			return "(password value hidden)";

		// A null value becomes "" and then "(Empty)".
		return StringUtils.defaultIfEmpty( rawValue, "(Empty)" );
	}

	/**
	 * Public, and it returns the status line the monitor prints: "Configuration key 'user'
	 * cleared." for null or "", otherwise "... saved."
	 */
	public static String saveConfig(String key, String value) throws IOException, CollabClientException
	{
		try
		{
			ConfigUtils.saveConfig(key, value);
		}
		catch (GeneralSecurityException e)
		{
			throw new CollabClientException("Could not save '" + key + "' because of encryption error", e);
		}

		return "Configuration key '" + key + "' " + (StringUtils.isEmpty(value) ? "cleared." : "saved.");
	}

	private String key;
	private String value;
	/** legacy third argument: the user in 'set collab URL USER' or the value in 'set scmconfig KEY VALUE' */
	private String legacyArg1;
	/** legacy fourth argument: the password in 'set collab URL USER PASSWORD' */
	private String legacyArg2;

	/** undocumented option that also displays undocumented options. */
	private Boolean undoc = false;
}
