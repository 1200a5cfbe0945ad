/*
 * Translates the positional arguments a Perforce trigger passes (command, port, user, and a
 * changelist or form path), plus a few flags, into an ordinary Collaborator argument list, then
 * hands that list to Main.doMain under the name "perforcetrigger". toStdArgs does all the parsing
 * and returns null after printing a message whenever the input is unusable; main turns that null
 * into exit status 1. On success, shutdown hooks run after doMain, and a nonzero status from
 * doMain becomes the process exit code.
 */
package com.welvitro.ccollab;

import com.welvitro.ccollab.client.commands.triggers.CommandEnsureContentReviewed;
import com.welvitro.ccollab.client.commands.triggers.CommandEnsureReviewStarted;
import com.welvitro.ccollab.client.commands.triggers.CommandEnsureReviewed;
import com.welvitro.ccollab.client.commands.triggers.CommandUpdateChangelist;
import com.welvitro.cmdline.CommandLineException;
import com.welvitro.cmdline.CommandLineParser;
import com.welvitro.cmdline.Option;
import com.welvitro.util.NumberUtils;
import com.welvitro.util.ShutdownHooks;
import com.welvitro.util.Hashing;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Converts Perforce trigger arguments into standard Collaborator command-line arguments
 * and runs the command-line interface with them.
 */
public class PerforceTrigger {
	private static final Log log = LogFactory.getLog(PerforceTrigger.class);

	public static void main(String[] args) {
		final String[] stdArgs = toStdArgs(args);
		// System.exit does not return, so a null array never reaches doMain.
		if (stdArgs == null) {
			// must have already printed at this point
			System.exit(1);
		}
		
		int statusCode = Main.doMain("perforcetrigger", stdArgs);
		// Hooks run before any exit call, so they happen on both success and failure; a zero
		// status simply lets main return.
		ShutdownHooks.runAll();
		if (statusCode != 0) {
			System.exit(statusCode);
		}
	}

	/**
	 * Convert the args in Perforce form to standard Collaborator CLI arguments.
	 * 
	 * @param args the arguments from p4trigger
	 * @return standard CLI args
	 */
	@SuppressWarnings("unchecked")
	static String[] toStdArgs(String... args) {
		Options options = new Options();
		CommandLineParser cmdline = new CommandLineParser(CommandLineParser.getOptionsFromFields(options));
		cmdline.setCommandLineString("perforcetrigger has been deprecated. Use 'ccollab admin trigger' instead.\n" +
						"COMMAND ...");
		try {
			cmdline.parse(args);
		} catch (CommandLineException e) {
			// Parse errors print usage to stdout, and the null return makes main exit with 1.
			cmdline.printUsage(System.out, e);
			return null;
		}
		
		final String[] arguments = cmdline.getArguments();
		
		// Checked before the argument count, so --version works with no positional arguments;
		// every other option and argument is then ignored.
		if (options.version.isPresent()) {
			return new String[] { "--version" };				
		}
		
		if (options.profile.isPresent()) {
			log.debug("Profile specified on command line: " + options.profile.getValue());
			// Set as a system property in this same JVM before doMain runs, so it is already in
			// place when the command starts.
			System.setProperty("smartbear.profile", options.profile.getValue());
		}
		
		// Expects command, port, user and changelist/form path in that order; any arguments past
		// the fourth are ignored.
		if (arguments.length < 4) {
			cmdline.printUsage(System.out, new CommandLineException("Not enough arguments; expected 4"));
			return null;
		}
		
		final String command = arguments[0];
		final String p4port = arguments[1];
		final String p4user = arguments[2];
		// The fourth argument serves two roles: the review commands parse it as a changelist
		// number with -1 as the fallback, while updatechangelist passes formPath, the same string
		// unparsed.
		final int changelist = NumberUtils.parseInteger(arguments[3], -1);
		final String formPath = arguments[3];
		
		final boolean ignoreIntegrate = options.allowIntegrate.isPresent();

		// Global options come first, then "admin trigger", then the subcommand name, its flags,
		// and finally the positional value. For example, "ensurereviewed p4host:1666 user1 1234"
		// becomes --scm perforce --p4-port p4host:1666 --p4-user user1 --p4-client smartbear<guid>
		// admin trigger <ensure-reviewed name> 1234.
		List<String> stdArgs = new ArrayList<>();
		
		if (options.verbose.isPresent()) {
			stdArgs.add("--debug");
		}
		
		stdArgs.add("--scm");
		stdArgs.add("perforce");
		
		stdArgs.add("--p4-port");
		stdArgs.add(p4port);
		
		stdArgs.add("--p4-user");
		stdArgs.add(p4user);
		
		// use a unique client name for each trigger run
		stdArgs.add("--p4-client");
		stdArgs.add("smartbear" + Hashing.getGuid());
		
		stdArgs.add("admin");
		stdArgs.add("trigger");
		
		if (command.equals("ensurereviewstarted")) {
			log.debug("Trigger running ensure review started");
			stdArgs.add(CommandEnsureReviewStarted.DESCRIPTOR.getName());
			
			if (ignoreIntegrate) {
				stdArgs.add("--ignore-integrate");
			}
			
			stdArgs.add(Integer.toString(changelist));
		}
		else if (command.equals("ensurereviewed")) {
			log.debug("Trigger running ensure reviewed");
			stdArgs.add(CommandEnsureReviewed.DESCRIPTOR.getName());
			
			if (ignoreIntegrate) {
				stdArgs.add("--ignore-integrate");
			}
			
			stdArgs.add(Integer.toString(changelist));
		}
		else if (command.equals("ensurecontentreviewed")) {
			stdArgs.add(CommandEnsureContentReviewed.DESCRIPTOR.getName());
			
			if (ignoreIntegrate) {
				stdArgs.add("--ignore-integrate");
			}
			
			// --no-keywords is forwarded only for ensurecontentreviewed; the flag is accepted but
			// dropped for every other command.
			if (options.nokeywords.isPresent()) {
				stdArgs.add("--no-keywords");
			}
			
			stdArgs.add(Integer.toString(changelist));
		}
		else if (command.equals("updatechangelist")) {
			stdArgs.add(CommandUpdateChangelist.DESCRIPTOR.getName());
			
			// The description prefix and template are forwarded only for updatechangelist and are
			// placed before the form path.
			if (options.reviewDescPrefix.isPresent()) {
				stdArgs.add("--description-prefix");
				stdArgs.add(options.reviewDescPrefix.getValue());
			}

			if (options.reviewDescTemplate.isPresent()) {
				stdArgs.add("--description-template");
				stdArgs.add(options.reviewDescTemplate.getValue());
			}

			stdArgs.add(formPath);
		}
		else {
			// An unknown command is reported only after the common prefix is built; that partial
			// list is discarded, and main exits with 1.
			System.out.println("Unknown command: " + command);
			return null;
		}		
		
		return stdArgs.toArray(new String[stdArgs.size()]);
	}
	
	// Options accepted by the trigger; each Option gives the option name, whether it takes an argument,
	// and its description.
	public static final class Options {
		/**
		 * Set by the "ignoreintegrate" flag and forwarded as --ignore-integrate for the three
		 * review commands only, never for updatechangelist.
		 */
		public Option allowIntegrate = new Option("ignoreintegrate", false, "Allow integration changes to proceed without review");
		public Option version = new Option("version", false, "Print the version number and exit.");
		public Option verbose = new Option("verbose", false, "Enable verbose logging.");
		public Option profile = new Option("profile", true, "Specify a profile directory for storing preferences.");
		public Option nokeywords = new Option("nokeywords", false, "Disallow keyword expansion.");
		public Option reviewDescPrefix = new Option("desc-prefix", true, "Prefix text for review line in changelist description");
		public Option reviewDescTemplate = new Option("desc-template", true, "Template text for review line in changelist description");
	}
}
