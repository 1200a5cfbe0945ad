package com.welvitro.ccollab;

import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableBiMap;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.beans.ConfigOptions;
import com.welvitro.beans.ConfigUtils;
import com.welvitro.beans.GlobalOptions;
import com.welvitro.beans.IGlobalOptions;
import com.welvitro.beans.IScmOptions;
import com.welvitro.beans.ISettableGlobalOptions;
import com.welvitro.beans.ScmOptions;
import com.welvitro.beans.ValidateBean;
import com.welvitro.beans.ValidateBean.BooleanStyleType;
import com.welvitro.beans.ValidateBean.ClientAffinity.Client;
import com.welvitro.beans.ValidateBeanConversionException;
import com.welvitro.beans.ValidateBeanUtils;
import com.welvitro.beans.ValidateBeanUtils.ValidateBeanProperty;
import com.welvitro.ccollab.logging.ThreadLocalHandlerLog;
import com.welvitro.ccollab.client.CollabClientFilesNotManagedException;
import com.welvitro.ccollab.client.CollabClientInvalidInputException;
import com.welvitro.ccollab.client.CollabClientLoginCredentialsInvalidException;
import com.welvitro.ccollab.client.CollabClientMustBeAdminException;
import com.welvitro.ccollab.client.CollabClientServerConnectivityException;
import com.welvitro.ccollab.client.ICollabClientInterface;
import com.welvitro.ccollab.client.LoginUtils;
import com.welvitro.ccollab.client.commands.Command;
import com.welvitro.ccollab.client.commands.CommandUtils;
import com.welvitro.ccollab.client.commands.CommandUtils.CommandPart;
import com.welvitro.ccollab.client.commands.ICliCommand;
import com.welvitro.ccollab.client.commands.ICommandDescriptor;
import com.welvitro.ccollab.client.commands.ICommandNeedsMain;
import com.welvitro.ccollab.client.commands.ISimpleCommandDescriptor;
import com.welvitro.ccollab.client.commands.ISubCommanderDescriptor;
import com.welvitro.ccollab.client.commands.triggers.TriggerException;
import com.welvitro.ccollab.datamodel.DataModelNotInitializedException;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.service.api.v7001.NotAuthorizedException;
import com.welvitro.ccollab.service.api.v7001.ServiceException;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collections.Pair;
import com.welvitro.jsonrpc.user.UserInfo;
import com.welvitro.progress.CommandLineProgressMonitor;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.ScmAccessControlException;
import com.welvitro.scm.ScmConfigurationException;
import com.welvitro.scm.ScmProcessingException;
import com.welvitro.util.CollabClientBrowserLaunchingException;
import com.welvitro.util.DebugLogFormatter;
import com.welvitro.util.EnvironmentUtils;
import com.welvitro.util.LoggingUtils;
import org.apache.commons.lang3.ObjectUtils;

import java.io.IOException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.SortedSet;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.cli2.Argument;
import org.apache.commons.cli2.CommandLine;
import org.apache.commons.cli2.Group;
import org.apache.commons.cli2.Option;
import org.apache.commons.cli2.OptionException;
import org.apache.commons.cli2.builder.CommandBuilder;
import org.apache.commons.cli2.commandline.Parser;
import org.apache.commons.cli2.option.ArgumentImpl;
import org.apache.commons.cli2.option.DefaultOption;
import org.apache.commons.cli2.option.GroupImpl;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * Command-line entry point. Parses global options and the command in one pass, then the command's
 * own options in a second pass, logs in if needed, and runs the command.
 */
public final class CLI {
	private CLI() {
		// don't allow ctor
	}

	/**
	 * Converts from a ValidateBeanUtil.Option to a commons-cli2 Option  
	 * 
	 * @param option

	 */
	@SuppressWarnings("unchecked")
	static Option toCLI(ValidateBeanProperty<?> option)
	{
		// Fails while the model is being built, rather than at conversion time, when no BeanUtils
		// converter exists for the property type.
		if (ConvertUtils.lookup(option.beanProp.getPropertyType()) == null) {
			throw new RuntimeException("A converter for type " + option.beanProp.getPropertyType() + " has not been registered");
		}

		// Notes on the commons-cli2 model:
		// CanonicalOption, Option, Parent ...
		//   * a Parent is an Option or Group that may contain sub-Options    
		//   * Option (AbstractOption) is abstract superclass of a more specific DefaultOption
		//   * a CanonicalOption is the thing that actually has state - a value, a count, is/is-not
		//     present on the command-line
		//   * DefaultOption represent the DefaultOption specified by the user when constructing the 
		//     options group using the Builder. this DefaultOption is serves as a "model" for all of the 
		//     CanonicalOptions for command lines built from the model. A DefaultOption (and hence an Option)
		//	  always has a "canonical" name.
		//   * a Group is a collection Options/Groups with Group-specific processing - converting
		//     options to canonical options
	
		
		String description = option.description;
		// Undocumented options stay parseable, but their help text is marked.
		if (option.isUndocumented()) {
			description= "(Undocumented) " + StringUtils.defaultString(description);
		}
		
		int maximum;
		// Array-typed properties may occur any number of times. Everything else occurs at most
		// once.
		if (option.beanProp.getPropertyType().isArray()) {
			// arrays are multi-occurrence
			maximum = Integer.MAX_VALUE;
		}
		else {
			maximum = 1;
		}
		
		Option cliOption;
		// Positional argument: required maps to a minimum of 1, otherwise 0.
		if (option instanceof CommandUtils.Argument) {
			// create a positional (unnamed) option
	    	boolean consuming = option.beanProp.getWriteMethod().isAnnotationPresent(Command.Consuming.class);
			if( consuming ) {
				// This is a special variation of an argument. 
				// This argument won't need quoting (unlike a regular positional argument), in fact it is not even parsed.
				// whatever is on the commandline, everything left, is just "eaten" by this argument.
				if(! option.beanProp.getPropertyType().isArray() ) {
					throw new RuntimeException("@Consuming argument " + option.token + " must be array-typed");
				}
				// A consuming argument takes every remaining token unparsed, so it must be
				// array-typed. Its name is lowercased like long options.
				cliOption = new ConsumingArgumentImpl( option.token.toLowerCase(), description, option.isRequired() ? 1 : 0, '\0', null, null, -1 );
			}
			else {
				cliOption = new ArgumentImpl( option.token, description, option.isRequired() ? 1 : 0, maximum, '\0', '\0', null, null, null, -1);
			}			
		}
		else {
			// use unix-like 'long-option', double-dash style option names

			// create a named argument
			Argument argument;
			// Only a Boolean in FLAG style takes no value. Other Boolean styles take an explicit
			// value.
			if (Boolean.class == option.beanProp.getPropertyType() &&
				option.booleanStyle == BooleanStyleType.FLAG) {
				// pure flag, presence means "true"
				argument = null;
			}
			else {
				// create an argument that takes a value
				// if option has a maximum != 1 then the option may have multiple occurrences
				argument = new ArgumentImpl( OPTION_ARG_VALUE, null, 1, maximum, '\0', '\0', null, null, null, -1); 
			}

			// this is our long-option style (--foo); short-option style doesn't make sense to use, especially on windows: -f
			cliOption = new DefaultOption( "!@#$%^&*()!@#$%^&*()!@#$%^&*()", "--", false, "--" + option.token.toLowerCase(), description, null, null, option.required, argument, null, -1 );
		}
		
		return cliOption;
	}

	/**
	 * Build a commons-cli2 model of the global options
	 * @param includeUndoc - include undocumented
	 * @param groupByScm - group by SCM
	 * @return The global options for display
	 */
	static Group getGlobalOptions( boolean includeUndoc, boolean groupByScm )
	{
		List<Option> cliOptions = new ArrayList<Option>();
		Map<IScmSystem, SortedSet<ValidateBeanProperty<? extends ConfigOptions>>> scmGroups = ConfigUtils.getConfigProperties();
		
		for( Entry<IScmSystem, SortedSet<ValidateBeanProperty<? extends ConfigOptions>>> scmSpecificEntry : scmGroups.entrySet() ) {
			List<Option> cliScmOptions = new ArrayList<Option>();

			for( ValidateBeanProperty<? extends ConfigOptions> option : scmSpecificEntry.getValue() ) {

				// Without includeUndoc, options that are undocumented or lack CMDLINE affinity are
				// skipped. With it, all config options are kept.
				if( (! includeUndoc && option.isUndocumented())
				  ||(! includeUndoc && ! option.hasAffinity(Client.CMDLINE))) { 
					continue;
				}
					
				cliScmOptions.add( toCLI(option) );
			}
			
			// A null key holds options not tied to an SCM, which are always added flat.
			if( groupByScm && scmSpecificEntry.getKey() != null ) {
				cliOptions.add( new GroupImpl(
						cliScmOptions,
						"(" +scmSpecificEntry.getKey().getName() + " only)", 
						null, 
						0, 
						Integer.MAX_VALUE, true));
			}
			else {
				cliOptions.addAll( cliScmOptions );
			}
		}
		
		return new GroupImpl( 
				cliOptions, 
				"global-options", 
				"Available global options - some are only used with specific SCM systems", 
				0, 
				Integer.MAX_VALUE, true );		
	}
	
	/**
	 * This one shared instance is the child of every simple command's group. Its values are read
	 * back with getValues(COMMAND_OPTION), so it must stay the same object that toCLI put into the
	 * model.
	 */
	private final static ConsumingArgumentImpl COMMAND_OPTION = new ConsumingArgumentImpl( "command-option", null, 0, '\0', null, null, -1 );

	/**
	 * The command-option group that "swallows" all left over options and passes them to the
	 * options for the command
	 */
    private final static Group COMMAND_OPTIONS_GROUP = new ConsumingGroupImpl(COMMAND_OPTION, "command-options", null, 0);

	/**
	 * Build command-line model of the specified command descriptor (e.g. 'ccollab review')
	 * @param desc
	 * @param scmSystem
	 * @param includeUndoc
	 * @param descriptorMap
	 *
	 * @return The command description for display
	 * @throws CollabClientException 
	 */
	static org.apache.commons.cli2.option.Command toCLI( ICommandDescriptor desc, IScmSystem scmSystem, boolean includeUndoc, Map<org.apache.commons.cli2.option.Command, ICommandDescriptor> descriptorMap, boolean allowSubCommanders ) throws CollabClientException {
		
		// see if this command is recommended for the specified SCM system
		Collection<IScmSystem> scms = ObjectUtils.defaultIfNull(desc.getRecommendedScms(), Collections.<IScmSystem>emptySet());
		// A null scmSystem or an empty recommendation set keeps the command. Otherwise only
		// commands recommended for that SCM are modeled.
		if ((scmSystem != null) && !scms.isEmpty() && !scms.contains(scmSystem)) {
   			return null;
		}
		
		if ((! includeUndoc) && desc.isUndocumented()) {
			return null;
		}
		
		CommandBuilder commandBuilder = new CommandBuilder();

		commandBuilder.withName(desc.getName());
		commandBuilder.withDescription(desc.getOneLineDescription());
		commandBuilder.withRequired(false);
		
		// Now add options & sub-commands
		final Group children;
		// Simple commands all share the consuming group, so the first pass needs no knowledge of a
		// command's own options. Everything after the command name is collected raw and parsed in
		// the second pass.
		if (desc instanceof ISimpleCommandDescriptor) {
			// this command takes options - use special group handler
			children = COMMAND_OPTIONS_GROUP;
		}
		else if (desc instanceof ISubCommanderDescriptor) {

			ISubCommanderDescriptor subcommanderDesc = (ISubCommanderDescriptor)desc;
			// this sub-command itself is a sub-commander - recurse finding sub-commands
			List<org.apache.commons.cli2.option.Command> subCommands = new ArrayList<org.apache.commons.cli2.option.Command>(subcommanderDesc.getCommands().size());

			for (ICommandDescriptor subDesc : subcommanderDesc.getCommands()) {
				org.apache.commons.cli2.option.Command subCommandCLI = toCLI(subDesc, scmSystem, includeUndoc, descriptorMap, allowSubCommanders);
				if (subCommandCLI != null) {
					subCommands.add(subCommandCLI);
				}
			}
			
			// add sub-commands
			children= new GroupImpl(subCommands, (desc.getParent() == null ? "" : "sub-") + "commands", null, allowSubCommanders ? 0 : 1, 1, true);
		}
		else {
			throw new RuntimeException("Unrecognized ICommandDescriptor type: " + desc.getClass().getName());
		}
		
		commandBuilder.withChildren(children);

		org.apache.commons.cli2.option.Command command = commandBuilder.create();
		
		if (descriptorMap != null) {
			descriptorMap.put(command, desc);
		}

		return command;
	}

	/**
	 * Creates a group of CLI options from the command-line properties of a Command class 
	 * @param desc
	 * @param includeUndoc
	 * @return
	 */
	static Group getCommandCLIOptions(ISimpleCommandDescriptor desc, boolean includeUndoc ) {

		List<CommandPart<Command>> options = CommandUtils.getOptions( desc.getCommand() );
		List<Option> cliOptions = new LinkedList<Option>();
		
		for(CommandPart<Command> arg : options ) {
			// Unlike global options, command options without CMDLINE affinity are skipped even
			// when undocumented ones are included.
			if( ( ! includeUndoc && arg.isUndocumented()) || !arg.hasAffinity(Client.CMDLINE) ) {
				continue;
			}
			cliOptions.add( toCLI(arg) );
		}
	
		return new CommandOptionsGroupImpl( cliOptions );
	}
	
	/**
	 * Get the command specified on the command line, parsing out the global options
	 * @param main
	 * @param args
	 * @param printErrors -  if true will print errors to stderr
	 * @return the descriptor of the specified command, or null if none could be resolved
	 * @throws CollabClientException 
	 */
	protected static ICommandDescriptor parseGlobalOptionsAndCommand( ISubCommanderDescriptor main, String[] args, GlobalOptions globalOptions, ScmOptions scmOptions, List<String> commandOptions, boolean allowSubCommanders, boolean printErrors ) throws CollabClientException {

		// create the group of Options for the commands, parsed with commons-cli2
		List<Option> allOptions = new LinkedList<Option>();
		// Global options are modeled only when a bean exists to receive them. Otherwise such
		// options fail the parse.
		if (globalOptions != null || scmOptions != null) {
			// add undoc, don't group scm options
			allOptions.add( getGlobalOptions( true, false ));
		}
		
		// Keyed by identity, so every Command built by toCLI stays a separate key even when two
		// compare equal by name or description.
		Map<org.apache.commons.cli2.option.Command, ICommandDescriptor> descs = new IdentityHashMap<org.apache.commons.cli2.option.Command, ICommandDescriptor>();

		// Undocumented commands are included and no SCM filter applies, so any command typed is
		// recognized even if help hides it.
		allOptions.add( toCLI( main, null, true, descs, true ).getChildren());

		// parse the full command line
		Parser parser = new Parser();
		// Root group of global options plus top-level commands, each optional and unbounded in
		// count.
		parser.setGroup( new GroupImpl(allOptions, "",  null, 0, Integer.MAX_VALUE, true));

		CommandLine cmdLine;
		try {
			cmdLine = parser.parse( args );
		}
		catch( OptionException e ) {
			if (printErrors) {
				printUsageError(e, main, null);
			}
			return null;
		}

		if (globalOptions != null || scmOptions != null) {
			// Handle global options

			Map<String,?> optionsMap = loadOptions(cmdLine);
			
			if( log.isDebugEnabled() ) {
				log.debug( "Loaded global options from command-line" );
				LoggingUtils.logMap( log, optionsMap );
			}
			
			try {			
				boolean userProvidedAuth = false;
				if( null != optionsMap) {
					// This is decided from the command-line map before loadFromMap reassigns
					// optionsMap. Credentials that come only from config files do not count as
					// user-provided.
					userProvidedAuth = optionsMap.keySet().contains("user") ||
				                       optionsMap.keySet().contains("password");
				}
				

				if (globalOptions != null) {
					// scmOptions is then loaded from the map this call returns, not from the
					// original command-line map.
					optionsMap = ValidateBeanUtils.loadFromMap(optionsMap, globalOptions);
					globalOptions.setUserProvidedAuth(userProvidedAuth);
				}

				if (scmOptions != null) {
					ValidateBeanUtils.loadFromMap(optionsMap, scmOptions);
				}
			}
			catch( ValidateBeanConversionException e) {
				throw new CollabClientInvalidInputException( "Invalid global-option value: " + e.getMessage() );
			} catch (GeneralSecurityException e) {
				throw new RuntimeException(e);
			}
		}

		org.apache.commons.cli2.option.Command command = null;
		
		// The first Command found starts the descent. The loop below walks down to the deepest
		// sub-command present on the line.
		for( Object option : cmdLine.getOptions() ) {
			if( option instanceof org.apache.commons.cli2.option.Command ) {
				command = (org.apache.commons.cli2.option.Command) option;
				break;
			}
		}

		if( command == null ) {
			if (printErrors) {
				// no command was given
				printUsageError(new Exception("Missing option command"), main, main );
			}
			return null;
		}

		ICommandDescriptor desc = descs.get(command);
		// Every Command in the model was registered in descs by toCLI, so the lookup is not null
		// here.
		log.debug("Found command " + desc.getFullName());

		// ImmutableBiMap.copyOf throws IllegalArgumentException if two Command objects map to the
		// same descriptor, so each descriptor must occur only once in the command tree. The
		// inverse lets the descent below go from a descriptor to the Command built for it.
		BiMap<ICommandDescriptor, org.apache.commons.cli2.option.Command> map = ImmutableBiMap.copyOf(descs).inverse();
		
		// look for sub-commands, if any
		while ((desc instanceof ISubCommanderDescriptor)) {
			boolean foundSubCommand = false;

			for (ICommandDescriptor subDesc : ((ISubCommanderDescriptor)desc).getCommands()) {
				org.apache.commons.cli2.option.Command subCommand = map.get(subDesc);
				if (cmdLine.hasOption(subCommand)) {
					foundSubCommand = true;
					command = subCommand;
					desc = subDesc;
					break;
				}
			}

			if (!foundSubCommand) {

				// Only callers that accept a sub-commander as the result stop here. doMain passes
				// false, so a missing sub-command prints usage and returns null.
				if (allowSubCommanders) {
					break;
				}
				
				if (printErrors) {
					// command has sub-commands and no sub-commands were give - print help, return to caller
					printUsageError(new Exception("Missing sub-command"), main, desc );
				}
				return null;
			}
		}
		
		log.debug("resolved full command: " + desc.getFullName());

		// collect the remaining options, which are parsed later for the command itself
		if( commandOptions != null && desc instanceof ISimpleCommandDescriptor ) {
			List<String> values = cmdLine.getValues( COMMAND_OPTION );
			commandOptions.addAll(values);
			
			if( log.isDebugEnabled() ) {
				log.debug( "command options: " + commandOptions );				
			}
		}

		return desc;
	}
	
	
	/**
	 * Parses the given command-specific command-line options and returns an
	 * instance of the command.
	 * 
	 * @param desc
	 * @param commandOptions
	 * @return instance of the command, initialized from the options
	 * @throws CollabClientException 
	 * @throws OptionException 
	 */
	protected static Command parseCommandOptions( ISimpleCommandDescriptor desc, String[] commandOptions ) throws CollabClientException, OptionException {
		Parser parser = new Parser();
		// Undocumented options are accepted when parsing even though help may hide them.
		parser.setGroup( getCommandCLIOptions( desc, true ));

		CommandLine cmdLine = parser.parse( commandOptions );

		// instantiate command
		Class<? extends Command> commandClass = desc.getCommand();
		
		Command command;
		try {
			// The command class needs an accessible no-arg constructor. Otherwise instantiation
			// fails with a RuntimeException.
			command = commandClass.newInstance();
		} catch (InstantiationException e) {
			throw new RuntimeException("Could not instantiate command " + commandClass, e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException("Could not instantiate command " + commandClass, e);
		}
		
		log.debug("created command object: " + command);

		Map<String,Object> optionsMap = loadOptions(cmdLine);
		
		if( log.isDebugEnabled() ) {
			log.debug( "parsed command-options" );
			LoggingUtils.logMap( log, optionsMap );
		}

		// process the command-line options
		try {
			ValidateBeanUtils.loadFromMap(optionsMap, command);
			return command;
		} catch (ValidateBeanConversionException e) {
			throw new CollabClientInvalidInputException(e.getMessage());
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Loads values loaded from the command-line in a primitive missing/boolean/String/String[] model
	 * @param cmdLine
	 * @return
	 */
	private static Map<String,Object> loadOptions(CommandLine cmdLine) {
		Map<String,Object> cmdLineConfig = new HashMap<String, Object>();

		for( Object object : cmdLine.getOptions() ) {
			Option option = (Option) object;
			
			// The parser also lists the groups that hold a used option; they carry no value.
			if( option instanceof org.apache.commons.cli2.option.Command || option instanceof Group ) {
				continue;
			}
			else {
				String name = option.getPreferredName();
				Argument argument;
				
				// toCLI names long options "--" + token, so the first two characters are stripped
				// to get the bean key. For example, "--url" becomes "url".
				if( option instanceof DefaultOption ) {
					argument = ((DefaultOption)option).getArgument();
					// long-style use -- to start the option name
					name = name.substring(2);
				} 
				else if( option instanceof Argument ) {
					// positional
					argument = (Argument)option;
				}
				else {
					throw new RuntimeException("Unexpected Option type: " + option.getClass());
				}

				// A flag has no Argument, so its presence alone is stored as the string "true", to
				// be converted by loadFromMap.
				if( argument == null ) {
					// a flag - presence means true
					cmdLineConfig.put( name, Boolean.TRUE.toString() );
				}
				else {
					// Array properties were built with maximum Integer.MAX_VALUE and are stored as
					// a List. All others are stored as a single value.
					if( argument.getMaximum() <= 1 ) {
						// a single value
						cmdLineConfig.put( name, cmdLine.getValue(option) );
					}
					else {
						// multiple values
						cmdLineConfig.put( name, cmdLine.getValues(option) );
					}
				}
			}			
		}
		return cmdLineConfig;
	}
	
	/**
	 * Logs into the engine using the given options. 
	 * 
	 * @param options
	 * @param client
	 * @param monitor
	 * @return the logged-in user
	 * @throws CollabClientServerConnectivityException
	 * @throws OperationCanceledException
	 * @throws CollabClientException
	 */
	@SuppressWarnings("deprecation")
	private static User login(ISettableGlobalOptions options, ICollabClientInterface client,
			IProgressMonitor monitor) throws CollabClientServerConnectivityException,
			OperationCanceledException, CollabClientException 
	{
		
		URL userInputUrl = null;
		URL url;
		if (options.getUrl() == null) {
			monitor.subTask("'url' is not configured");

			// The URL entered is written back into options. establishEngineConnection, which reads
			// options, then connects to it.
			userInputUrl = LoginUtils.askForUrl(client, null);
			url = userInputUrl;
			options.setUrl(url);
		}
		else {
			url = options.getUrl();
		}

		monitor.subTask("Connecting to " + Product.current.getProductName() + " Server " + ObjectUtils.toString(options.getUrl()));
		
		if (StringUtils.isNotBlank(options.getServerProxyHost())) {
			monitor.subTask("Using proxy server: " + options.getServerProxyHost() + ':' + StringUtils.defaultString(options.getServerProxyPort(), "(no port)"));
		}

		log.debug("Establishing connection to " + Product.current.getProductName() + " server");
		User user = null;
		String userInputPassword = null;
		
		int passwordRetries = 0;
		while( true ) {
			Engine engine;
			try {
				engine = LoginUtils.establishEngineConnection( options, client )
;	
				user = LoginUtils.authenticateUser(engine, url, options.getUser(), 
						options.isDebug());
			}
			catch( CollabClientLoginCredentialsInvalidException err ) {
		
				// The post-increment allows three password prompts. The fourth credential failure
				// is rethrown, and in non-interactive mode the first failure is. Counts run 0, 1,
				// 2 and prompt each time; at 3 the error is thrown.
				if( passwordRetries++ >= MAX_PW_RETRIES || options.isNonInteractive() ) {
					throw err;
				}
				
				log.debug("prompting user for password");

				userInputPassword = client.askUserPassword(
						MessageFormat.format(	MESSAGE_PROMPT_INVALID_LOGIN_CREDENTIALS,
								options.getUser()));
		
				if (userInputPassword == null ) {
					throw err;  //<-- no password given, authentication failure
				}
				
				options.setPassword(userInputPassword);
				
				// the credentials were just entered by the user
				options.setUserProvidedAuth( true );

				continue;
			}
	
			// An engine that is null without an exception means no connection. A null user means
			// authentication failed without a credentials exception.
			if (engine == null) {
				throw new CollabClientServerConnectivityException(null, "Could not connect to " + Product.current.getProductName() + " Server");
			}
	
			if (user == null) {
				throw new CollabClientServerConnectivityException(CollabClientServerConnectivityException.ConnectionErrorType.NOT_AUTHORIZED, 
						"Could not authenticate user '" + options.getUser() + "'");
			}
	
			monitor.subTask("Connected as: " + user.getDisplayName() + " (" + user.getLogin() + ")");
			
			return user;
		}
	}

	
	/**
	 * JSON-RPC Login.
	 * Logs into the engine using the given options. 
	 * @param options
	 * @param client
	 * @param monitor
	 * @return the logged-in user
	 * @throws CollabClientServerConnectivityException
	 * @throws OperationCanceledException
	 * @throws CollabClientException
	 */
	@SuppressWarnings("deprecation")
	private static UserInfo jsonlogin(ISettableGlobalOptions options, ICollabClientInterface client,
			IProgressMonitor monitor) throws CollabClientServerConnectivityException,
			OperationCanceledException, CollabClientException 
	{
		
		URL userInputUrl = null;
		URL url;
		if (options.getUrl() == null) {
			monitor.subTask("'url' is not configured");

			userInputUrl = LoginUtils.askForUrl(client, null);
			url = userInputUrl;
			options.setUrl(url);
		}
		else {
			url = options.getUrl();
		}

		monitor.subTask("Connecting to " + Product.current.getProductName() + " Server " + ObjectUtils.toString(options.getUrl()));
		
		if (StringUtils.isNotBlank(options.getServerProxyHost())) {
			monitor.subTask("Using proxy server: " + options.getServerProxyHost() + ':' + StringUtils.defaultString(options.getServerProxyPort(), "(no port)"));
		}

		log.debug("Establishing connection to " + Product.current.getProductName() + " server");
		String userInputPassword = null;
		
		int passwordRetries = 0;
		UserInfo userInfo = null;

		while( true ) {
			try {
				// This variant has no null checks. Any failure other than invalid credentials
				// propagates out of the loop.
				LoginUtils.establishJsonConnection( client, options )
;	
				userInfo = LoginUtils.authenticateUserJson(url, options.getUser(), 
						options.isDebug());

				monitor.subTask("Connected as: " + userInfo.getFullName() + " (" + userInfo.getLogin() + ")");
				
				return userInfo;
			}
			catch( CollabClientLoginCredentialsInvalidException err ) {
		
				// Same retry rule as login: up to three prompts, then the credential error is
				// rethrown.
				if( passwordRetries++ >= MAX_PW_RETRIES || options.isNonInteractive() ) {
					throw err;
				}
				
				log.debug("prompting user for password");

				userInputPassword = client.askUserPassword(
						MessageFormat.format(	MESSAGE_PROMPT_INVALID_LOGIN_CREDENTIALS,
								options.getUser()));
		
				if (userInputPassword == null ) {
					throw err;  //<-- no password given, authentication failure
				}
				
				options.setPassword(userInputPassword);
				
				// the credentials were just entered by the user
				options.setUserProvidedAuth( true );

				continue;
			}
		}
	}

	private static boolean debug = false;

	@SuppressWarnings("deprecation")
	public static int doMain(ISubCommanderDescriptor main, String[] args)
	{
		// --version and --dump are honored only as the sole argument and run before any config
		// file is loaded.
		if( args.length == 1 && "--version".equalsIgnoreCase(args[0]) ) {
			System.out.println( main.getFullName() + " " + Product.current.getDisplayProductVersion() );
			return 0;
		}
		else if( args.length == 1 && "--dump".equalsIgnoreCase(args[0]) ) {
			System.out.println( main.getFullName() + " " + Product.current.getDisplayProductVersion() );

			System.out.println( "============ PROPERTIES ============\n" );
			String[] keys = System.getProperties().keySet().toArray( new String[0] );
			Arrays.sort(keys);
			for( String key : keys ) {
				System.out.println( key + "=" + System.getProperty(key));
			}

			System.out.println( "============ ENVIRONMENT ============\n" );
			keys = EnvironmentUtils.getEnvNames();
			Arrays.sort(keys);
			for( String key : keys ) {
				System.out.println( key + "=" + EnvironmentUtils.getEnv(key));
			}

			return 0;
		}
		else if( args.length > 0  && "--help".equalsIgnoreCase(args[0]) ) {
			//convert help into the correct verb so it will be parsed and have it's Verb called.
			args[0]= "help"; 
		}

		// copy of the arguments with password values hidden, for logging
		String[] argsRedacted = Arrays.copyOf( args, args.length );
		// The argument that follows "--password" is masked in any letter case. Only argsRedacted
		// is ever logged.
		for( int i = 0; i < argsRedacted.length; i++ ){
			if( argsRedacted[i].equalsIgnoreCase("--password" ) && i + 1 < argsRedacted.length ){
				argsRedacted[i+1] = "***REDACTED***";
			}
		}

		// --debug is honored here only as the first argument, so that parsing itself is logged.
		// The later call is a no-op once debug is already on.
		if( args.length > 0 && "--debug".equalsIgnoreCase(args[0]) ) {
			enableDebug("Parsing arguments: " + Arrays.asList(argsRedacted));
		}

		ISimpleCommandDescriptor commandDesc = null;

		boolean pauseOnError = true;
		try {
			
			// only load config files at this point
			Pair<IGlobalOptions, IScmOptions>  configOptions = ConfigUtils.loadConfigFiles();
			
			GlobalOptions globalOptions = (GlobalOptions)configOptions.getA();
			ScmOptions    scmOptions    = (ScmOptions)configOptions.getB();

			List<String> commandOptions = new ArrayList<String>();			

			// allowSubCommanders is false, so the method returns either null or a descriptor that
			// is not a sub-commander. The cast relies on that, and on there being only the two
			// descriptor kinds toCLI accepts.
			commandDesc = (ISimpleCommandDescriptor) parseGlobalOptionsAndCommand( main, args, globalOptions, scmOptions, commandOptions, false, true );

			// This is read right after parsing. If loading config or parsing throws before this
			// line, the default of true still applies. The -1 return just below skips the pause.
			pauseOnError = globalOptions.isPauseOnError();

			if( commandDesc == null ) {
				return -1; // the error message was printed by above
			}

			// now that the command and global options have been parsed, debug logging may be enabled
			if (globalOptions.isDebug()) {
				enableDebug("Parsed command from arguments: " + Arrays.asList(argsRedacted));
			}

			if( log.isDebugEnabled() ) {
				log.debug( "End of cmdline parsing pass #1 - resolved command: " + commandDesc.getFullName());
				log.debug( "resolved global-options: " + globalOptions );
				log.debug( "resolved scm-options: " + scmOptions );
			}

			Command command;
			try {
				// Second pass: only the raw tokens collected by COMMAND_OPTION are parsed, against
				// this command's own options.
				command = parseCommandOptions( commandDesc, commandOptions.toArray( new String[commandOptions.size()] ));
			} catch (OptionException e) {
				printUsageError(e, main, commandDesc);
				return -1;
			}
			log.debug( "End of cmdline parsing pass #2 - created and initialized command: " + command);
			
			if( command instanceof ICommandNeedsMain ) {
				((ICommandNeedsMain)command).provideMain(main);
			}
			
			// Quiet and non-interactive are forced before the monitor and client are built from
			// globalOptions, so both see the overridden values.
			if( command instanceof ICliCommand ) {
				
				if( ((ICliCommand)command).overrideQuiet() ) {
					globalOptions.setQuiet(true);
				}
				
				if( ((ICliCommand)command).overrideNonInteractive() ) {
					globalOptions.setNonInteractive(true);
				}
			}

			// A command runs through the form it has: one without a JSON form logs in and runs
			// through the legacy API.
			if( !CommandUtils.hasJsonForm(command) ) {
				globalOptions.setUseLegacyApi(true);
			}

			// create a CLI progress monitor
			final IProgressMonitor monitor = CommandLineProgressMonitor.getInstance(globalOptions);
			// Ten units in total: 3 for login, 6 for execution, and 1 in the finally block.
			monitor.beginTask("Executing " + commandDesc.getName(), 10);
			
			CommandLineClient commandLineClient = new CommandLineClient(globalOptions);
			
			// If we didn't login, then use 'null' as current user because the command will not specify needsLogin
		
			boolean aborted = false;
			Engine engine = null;
			try {
				// A command that is not an ICliCommand always requires login.
				if(!(command instanceof ICliCommand) || ((ICliCommand)command).needsLogin()) {
                    if(globalOptions.isUseJsonApi()){
                        UserInfo userInfo = jsonlogin(globalOptions, commandLineClient, new SubProgressMonitor(monitor,3));
                        command.validateAndExecute( userInfo, commandLineClient, globalOptions, scmOptions, new SubProgressMonitor(monitor,6) );
                    }
                    else{
                        User currentUser = login(globalOptions, commandLineClient, new SubProgressMonitor(monitor, 3));
                        if(currentUser != null) {
                            engine = currentUser.getEngine();
                            command.validateAndExecute(engine, currentUser, commandLineClient, globalOptions, scmOptions, new SubProgressMonitor(monitor,6));
                        }
                    }
				} else {
                    monitor.worked(3);
                    if (globalOptions.isUseJsonApi()){
                        command.validateAndExecute( null, commandLineClient, globalOptions, scmOptions, new SubProgressMonitor(monitor,6) );

                    } else {
                        command.validateAndExecute(null, null, commandLineClient, globalOptions, scmOptions, new SubProgressMonitor(monitor,6));
                    }
				}
			} catch (Throwable tbl) {
				aborted = true;
				log.debug("Error running command " + commandDesc.getName(), tbl);
				// The error is rethrown so the catch chain below prints it. aborted only controls
				// engine handling in finally.
				throw tbl;
			} finally {
				if (engine != null) {
					if (!aborted) {
						engine.saveAll();
					}
					engine.close(!aborted);
					engine = null;
				}
				monitor.worked(1);
				monitor.done();
				
				// Flushing here keeps command output ahead of any error text printed by the outer
				// handlers.
				System.out.flush();
				System.err.flush();
			}
			return 0;
		}
		catch( OperationCanceledException e ) {
			System.err.print( "Operation canceled" );
			if (StringUtils.isNotBlank(e.getMessage())) {
				System.err.print( ": " + e.getMessage());
			}
			System.err.println();
		}
		catch( ScmConfigurationException e ) {
			System.err.println( "ERROR: Could not configure SCM system:" );
			System.err.println( e.getMessage() );
		}
		catch( ScmCommunicationException e ) {
			System.err.println( "ERROR: SCM system communication problem:" );
			System.err.println( e.getMessage() );
		}
		catch( ScmProcessingException e ) {
			System.err.println( "ERROR: SCM system processing problem:" );
			System.err.println( e.getMessage() );
		}
		catch( CollabClientServerConnectivityException e ) {
			System.err.println( "ERROR: Connectivity problem with " + Product.current.getProductName() + " server:" );
			System.err.println( e.getMessage() );
			System.err.println( "You may need to run 'ccollab login' to verify your configuration settings" );
		}
        catch ( NotAuthorizedException e) {
            System.err.println( "ERROR: Connectivity problem with " + Product.current.getProductName() + " server:" );
            System.err.println( e.getMessage() );
            System.err.println( "You may need to run 'ccollab login' to verify your configuration settings" );
        }
		catch( CollabClientMustBeAdminException e ) {
			System.err.println( "ERROR: You must be an administrator to perform this action:" );
			System.err.println( e.getMessage() );
		}
		catch( ScmAccessControlException e ) {
			System.err.println( "ERROR: You do not have access to perform this action:" );
			System.err.println( e.getMessage() );
		}
		catch( CollabClientInvalidInputException e ) {
			if( commandDesc != null ) {
				System.err.println( "ERROR: Executing command `" + commandDesc.getFullName() + "`:" );
			}
			else {
				System.err.println( "ERROR:" );
			}
			System.err.println( e.getMessage() );
		}
		catch( CollabClientFilesNotManagedException e ) {
			if( commandDesc != null ) {
				System.err.println( "ERROR: Executing command `" + commandDesc.getFullName() + "`:" );
			}
			else {
				System.err.println( "ERROR:" );
			}
			
			System.err.println( e.getMessage() );		
			System.err.println( "To specify the SCM system use the '--scm <value>' global option" );		
		}
		catch( ValidateBean.ValidationException e ) {
				if( commandDesc != null ) {
				System.err.println( "ERROR: Validating command `" + commandDesc.getFullName() + "'");
				printUsageError(e, main, commandDesc);
			}
			else {
				System.err.println("ERROR");
				System.err.println( e.getMessage() );
			}
		}
		catch( CollabClientBrowserLaunchingException e ) {
			System.err.println( "ERROR: Could not launch browser" );
			System.err.println( e.getMessage() );
			System.err.println( "Specify a browser to launch using the 'browser' global option." ); 
			System.err.println( "Example: ccollab set browser Default" );
		}
		catch( TriggerException e ) {
			System.err.println( e.getMessage() );
		}
		catch (CollabClientException e) {
			if( commandDesc != null ) {
				System.err.println( "ERROR: Executing command `" + commandDesc.getFullName() + "`:" );
			}
			else {
				System.err.println( "ERROR:" );
			}
			
			System.err.println( e.getMessage() );
			
			e.printStackTrace( System.err );
		}
		catch (DataModelNotInitializedException e) {
			System.err.println( "ERROR: " + e.getMessage() );
		} catch (ServiceException e) {
            System.err.println( "ERROR: " + e.getMessage() );
        }
		catch( Throwable e ) {
			if( commandDesc != null ) {
				System.err.println( "ERROR: Executing command `" + commandDesc.getFullName() + "`:" );
			}
			else {
				System.err.println( "ERROR:" );
			}
			
			System.err.println( "Unexpected exception, possibly internal error." );
			System.err.println( "Please report to " + Product.current.getProductSupportEmail() + "." );
			System.err.println();

			e.printStackTrace( System.err );
		}
		if (pauseOnError){
			System.out.flush();
			System.err.flush();
			System.out.print("Press Enter/Return to continue...");
			try {
			  // Blocks until one byte arrives on stdin. A read failure is ignored and the exit
			  // code stays the same.
			  System.in.read();
			} catch (IOException e ){ // ignored.
			}
		}
		// Errors caught here return 1. Usage errors that were already printed return -1, and
		// success returns 0.
		return 1;
	}

	/**
	 * A null command shows the global-options topic. Help runs with fresh default options, not the
	 * user's config.
	 */
	private static void printUsageError(Exception e, ISubCommanderDescriptor main, ICommandDescriptor command) {
		CommandHelp help = new CommandHelp();
		help.provideMain(main);
		if( command != null ) {
			help.command = command;
		}
		else {
			help.setTopic("global-options");
		}
		help.setUsageOnly( true );

		// print exception that will tell user what they did wrong
		System.err.println( e.getMessage() );

		try 
		{
			// give user usage of the correct command 
			ISettableGlobalOptions options = new GlobalOptions();
			help.validateAndExecute( null, null, new CommandLineClient(options), options, new ScmOptions(), CommandLineProgressMonitor.getInstance(options) );
		} catch (Exception e1) {
			System.err.println("Error trying to print command-line help: " + e1.getMessage());
			e1.printStackTrace();
		}
	}

	private final static String OPTION_ARG_VALUE = "value";
	
	private static final void enableDebug(String firstLogMessage) {
		// Runs once per process. On IOException the flag is reset, so a later call tries again.
		if (!debug) {
			debug = true;

			Log log = LogFactory.getLog(LoggingUtils.class);

			try {
				// The log file is "ccollab.log" in the working directory.
				Handler debugLogHandler = new FileHandler("ccollab.log");
				debugLogHandler.setLevel(Level.FINE);
				debugLogHandler.setEncoding("UTF-8");
				debugLogHandler.setFormatter(new DebugLogFormatter());

				// top-level: send all log messages to our debug log
				Logger topLevelLogger = Logger.getLogger("");
				topLevelLogger.addHandler(debugLogHandler);
				// Root logger at FINE, so every java.util.logging logger writes to the debug file.
				topLevelLogger.setLevel(Level.FINE);
				// commons-logging writes through log4j: its root logger goes to debug as well, and this
				// thread's records reach the debug file
				org.apache.log4j.Logger.getRootLogger().setLevel(org.apache.log4j.Level.DEBUG);
				ThreadLocalHandlerLog.addThreadLocalHandler(debugLogHandler);
			} catch (IOException e) {
				log.warn("Debug logging disabled because error occurred configuring log:\n" + e.getMessage());
				debug = false;
				return;
			}

			System.out.println("Saving debug log to 'ccollab.log'");

			log.debug("client version: " + Product.current.getProductName() + " version " + Product.current.getProductVersionNumber() + '.' + Product.current.getProductInternalBuildLabel());
			if (StringUtils.isNotBlank(firstLogMessage)) {
				log.debug(firstLogMessage);
			}
			
			// dump VM memory to log.
			LoggingUtils.logVmMemory(log);
			// dump system properties to log						
			LoggingUtils.logSystemProperties(log);
			// dump environment to log
			EnvironmentUtils.logEnvironment(log);
		}
	}	
	
	private static Log log = LogFactory.getLog(CLI.class);
	
	/**
	 * {0} is filled with the configured user name by MessageFormat.
	 */
	private static final String MESSAGE_PROMPT_INVALID_LOGIN_CREDENTIALS = 
		"Username ({0}), login ticket, or password was invalid.\n" +
		"Please retry a valid password.";

	/**
	 * Number of password prompts allowed after credential failures before giving up.
	 */
	private final static int MAX_PW_RETRIES  = 3;

}
