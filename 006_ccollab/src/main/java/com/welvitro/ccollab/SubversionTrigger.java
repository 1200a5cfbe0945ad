/*
 * Translates the positional arguments a Subversion hook passes into a Collaborator argument list
 * and runs Main.doMain with it under the name "subversiontrigger". toStdArgs parses the flags and
 * requires five positional values. It builds the repository options, then "admin trigger" with
 * either the ensure-reviewed or create-review subcommand. Invalid input prints usage or an error
 * to stderr and yields null, which main turns into exit status 1; otherwise doMain's nonzero
 * status becomes the exit code after shutdown hooks run.
 */
package com.welvitro.ccollab;

import com.welvitro.ccollab.client.commands.triggers.CommandCreateReview;
import com.welvitro.ccollab.client.commands.triggers.CommandEnsureReviewed;
import com.welvitro.cmdline.CommandLineException;
import com.welvitro.cmdline.CommandLineParser;
import com.welvitro.cmdline.Option;
import com.welvitro.util.ShutdownHooks;

import java.util.ArrayList;
import java.util.List;

/**
 * helper to decode subversion trigger command arguments
 */
public class SubversionTrigger {
	public static void main(String[] args) {
		final String[] stdArgs = toStdArgs(args);
		if (stdArgs == null) {
			System.exit(1);
		}

		int statusCode = Main.doMain("subversiontrigger", stdArgs);
		ShutdownHooks.runAll();
		if (statusCode != 0) {
			System.exit(statusCode);
		}
	}

	/**
	 * convert command line from subversion to standard Collaborator Command-Line Interface
	 *
	 * @param args the arguments passed by the subversion hook
	 * @return standard CLI args, or null if the arguments were invalid
	 */
	@SuppressWarnings("unchecked")
	static String[] toStdArgs(String... args) {
		Options options = new Options();
		CommandLineParser cmdline = new CommandLineParser(CommandLineParser.getOptionsFromFields(options));
		cmdline.setCommandLineString("COMMAND <local repository path> <transaction/revision> <absolute path to svnlook> <external subversion url> [ <review id regex> ]");
		try {
			cmdline.parse(args);
		} catch (CommandLineException e) {
			// Usage and errors go to stderr here, and the null return makes main exit with 1.
			cmdline.printUsage(System.err, e);
			return null;
		}

		final String[] arguments = cmdline.getArguments();

		// Checked before the argument count, so --version alone works without any positional
		// arguments.
		if (options.version.isPresent()) {
			return new String[]{ "--version" };
		}

		// Five values are required; a sixth, the review id regex, is optional, and anything beyond
		// it is ignored.
		if (arguments.length < 5) {
			cmdline.printUsage(System.err, new CommandLineException("Not enough arguments; expected 5"));
			return null;
		}

		final String command = arguments[0];
		final String localRepositoryPath = arguments[1];
		// The usage string allows either a transaction or a revision here; the value is forwarded
		// unchanged as the subcommand's first argument.
		final String transactionId = arguments[2];
		final String svnLookPath = arguments[3];
		final String svnUrl = arguments[4];
		final String reviewIdRegex = arguments.length > 5 ? arguments[5] : null;

		List<String> stdArgs = new ArrayList<>();

		// Either --verbose or --debug on the hook line becomes a single --debug.
		if (options.isDebugLoggingRequested()) {
			stdArgs.add("--debug");
		}

		stdArgs.add("--scm");
		stdArgs.add("subversion");

		stdArgs.add("--svn-repo-url");
		stdArgs.add(svnUrl);

		stdArgs.add("--svn-look-exe");
		stdArgs.add(svnLookPath);

		stdArgs.add("--svn-repo-path");
		stdArgs.add(localRepositoryPath);

		stdArgs.add("admin");
		stdArgs.add("trigger");

		// For example, "createreview REPO TXN SVNLOOK URL ID_REGEX" gives --scm subversion
		// --svn-repo-url URL --svn-look-exe SVNLOOK --svn-repo-path REPO admin trigger
		// <create-review name> TXN --review-id-regex ID_REGEX, so the regex follows the
		// transaction id.
		if (command.equals("ensurereviewed")) {
			stdArgs.add(CommandEnsureReviewed.DESCRIPTOR.getName());
			stdArgs.add(transactionId);

			if (reviewIdRegex != null) {
				stdArgs.add("--review-id-regex");
				stdArgs.add(reviewIdRegex);
			}
		} else if (command.equals("createreview")) {
			stdArgs.add(CommandCreateReview.DESCRIPTOR.getName());
			stdArgs.add(transactionId);

			if (reviewIdRegex != null) {
				stdArgs.add("--review-id-regex");
				stdArgs.add(reviewIdRegex);
			}
		} else {
			// An unknown command discards the already-built prefix and returns null, so main exits
			// with 1.
			System.err.println("Unknown command: " + command);
			return null;
		}

		return stdArgs.toArray(new String[stdArgs.size()]);
	}

	public static final class Options {
		public Option version = new Option("version", false, "Print the version number.");
		public Option verbose = new Option("verbose", false, "(deprecated, same as --debug)");
		public Option debug = new Option("debug", false, "Enable verbose logging.");

		/**
		 * Merges the alias verbose with debug, so toStdArgs checks a single condition.
		 */
		public boolean isDebugLoggingRequested() {
			return verbose.isPresent() || debug.isPresent();
		}
	}
}
