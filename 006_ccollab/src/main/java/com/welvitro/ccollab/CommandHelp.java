/*
 * Prints command-line help and can also export it as Help & Manual XML files. execute picks one
 * path by checking, in a fixed order, for an XML output directory, then the global-options,
 * batch-xml and all-commands topics, then a command path parsed from the topic and subtopics.
 * Console help is built by printCommandHelp or printGlobalOptionsHelp through a
 * CollabHelpFormatter writing to System.err, and both read the main descriptor that provideMain
 * must supply before execute runs. The XML export walks the same command tree, and each
 * WriterHelper writes one file.
 */
package com.welvitro.ccollab;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.beans.ConfigOptions;
import com.welvitro.beans.ConfigUtils;
import com.welvitro.beans.ValidateBean;
import com.welvitro.beans.ValidateBeanUtils;
import com.welvitro.ccollab.client.commands.Command;
import com.welvitro.ccollab.client.commands.ICliCommand;
import com.welvitro.ccollab.client.commands.ICommandDescriptor;
import com.welvitro.ccollab.client.commands.ICommandNeedsMain;
import com.welvitro.ccollab.client.commands.ISimpleCommandDescriptor;
import com.welvitro.ccollab.client.commands.ISubCommanderDescriptor;
import com.welvitro.ccollab.client.commands.SimpleCommandDescriptor;
import com.welvitro.ccollab.client.commands.argrefs.BatchCommandsRefByXml;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.ScmUtils;
import com.welvitro.util.Strings;
import org.apache.commons.lang3.ArrayUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;

import org.apache.commons.cli2.DisplaySetting;
import org.apache.commons.cli2.Group;
import org.apache.commons.cli2.HelpLine;
import org.apache.commons.cli2.Option;
import org.apache.commons.cli2.OptionException;
import org.apache.commons.cli2.util.HelpFormatter;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

public class CommandHelp extends Command implements ICommandNeedsMain, ICliCommand
{
	/**
	 * Help topics that execute matches case-insensitively before treating the topic as a command
	 * name.
	 */
	public static final String TOPIC_GLOBAL_OPTIONS = "global-options";
	public static final String TOPIC_BATCH_XML = "batch-xml";

	/**
	 * Descriptor that registers this command as "help", with a null recommended-SCM collection;
	 * execute also falls back to it, to show help's own usage, when a topic is not recognized.
	 */
	public static final ICommandDescriptor DESCRIPTOR = new SimpleCommandDescriptor( CommandHelp.class,
		"help",
		"Display help on using the Command Line Client",
		"If the topic is not specified, displays help on all commands.\n" +
		"\n" +
		"Examples:\n" +
		"\tccollab help\n" +
		"\tccollab help " + TOPIC_GLOBAL_OPTIONS + "\n" +
		"\tccollab help addchanges\n" +
		"\tccollab help admin review-xml\n" +
		"\tccollab help " + TOPIC_BATCH_XML + "\n",
		(Collection) null
	);

	@Override
	public boolean overrideQuiet() {return true;}

	@Override
	public boolean overrideNonInteractive() {return true;}

	/**
	 * Help is shown without logging in first.
	 */
	@Override
	public boolean needsLogin()
	{
		return false;
	}

	/**
	 * First positional argument; together with the subtopics it forms a command path such as
	 * "admin review-xml".
	 */
	@Command.Argument
	@ValidateBean.Optional
	@ValidateBean.Ordering(1)
	@ValidateBean.Description("A specific command to display help for, or 'global-options' to display help on global options")
	public void setTopic(String topic)
	{
		this.topic = topic;
	}

	public String getTopic()
	{
		return topic;
	}

	/**
	 * Positional arguments after the topic, prepended with the topic before parsing.
	 */
	@ValidateBean.Undocumented
	@Command.Argument
	@ValidateBean.Optional
	@ValidateBean.Ordering(2)
	@ValidateBean.Description("Subtopics to display help for")
	public void setSubTopics(String[] subTopics)
	{
		this.subTopics = subTopics;
	}

	public String[] getSubTopics()
	{
		return subTopics;
	}

	/**
	 * When true, output stops after the usage lines in both console help paths.
	 */
	@ValidateBean.Undocumented
	@ValidateBean.Optional
	@ValidateBean.Description("Display usage information only")
	public void setUsageOnly(Boolean usageOnly)
	{
		this.usageOnly = usageOnly;
	}

	public Boolean isUsageOnly()
	{
		return usageOnly;
	}

	/**
	 * When false and an SCM is known, sub-command listings are built for that SCM and a note
	 * saying so is printed.
	 */
	@ValidateBean.Optional
	@ValidateBean.Description("Display all commands, including those not recommended for the current SCM system")
	public void setShowAll(Boolean showAll)
	{
		this.showAll = showAll;
	}

	public Boolean isShowAll()
	{
		return showAll;
	}

    /**
     * Passed to CLI when building option groups so undocumented entries can be included;
     * "all-commands" forces it to true.
     */
    @ValidateBean.Undocumented
    @ValidateBean.Optional
    @ValidateBean.Description("Display undocumented commands and options")
    public void setUndoc(Boolean undoc) {this.undoc = undoc;}
    public Boolean getUndoc() {return undoc;}


    /**
     * Root descriptor supplied by provideMain; all console help paths read its full name, so it
     * must be set before execute.
     */
    private ISubCommanderDescriptor main;
	/**
	 * Descriptor whose help printCommandHelp prints; execute and recursivePrintCommandHelp assign
	 * it before each call.
	 */
	protected ICommandDescriptor command;
	private String topic;
	private String[] subTopics;
	/**
	 * Primitive field exposed through a Boolean getter and setter by autoboxing.
	 */
	private boolean usageOnly = Boolean.FALSE;
	private Boolean showAll = Boolean.FALSE;
    private Boolean undoc = Boolean.FALSE;
	/**
	 * When non-null, execute writes XML files under this directory instead of printing help.
	 */
	private File outputHmXml;

	/**
	 * Prefix added to each global-options help line; getHelpFormatter also subtracts its length
	 * from the page width.
	 */
	private static final String HELP_INDENT = "  ";

	private static final String MAPS = "Maps";
	private static final String TOPICS = "Topics";
	private static final String BAGGAGE = "Baggage";
	private static final String GENERATED = "Generated";
	public static final String BATCH_XML_XSD = "batch-xml.xsd";

	@ValidateBean.Undocumented
	@ValidateBean.Optional
	@ValidateBean.Description("Location to output help in xml files used by Help & Manual")
	public void setOutputHmXml(File outputHmXml)
	{
		this.outputHmXml = outputHmXml;
	}

	public File getOutputHmXml()
	{
		return outputHmXml;
	}


	public void provideMain(ISubCommanderDescriptor main)
	{
		this.main = main;
	}

	/**
	 * HelpFormatter whose printHelp lays out option lines in two columns, with an optional blank
	 * line after each option.
	 */
	private static class CollabHelpFormatter extends HelpFormatter
	{
		private final boolean doubleSpace;

		public CollabHelpFormatter(String gutterLeft, String gutterCenter, String gutterRight, int fullWidth,
								   boolean doubleSpace)
		{
			super(gutterLeft, gutterCenter, gutterRight, fullWidth);
			this.doubleSpace = doubleSpace;
		}

		@Override
		public void printHelp()
		{
			// Retrieve useful display-specific info for later use.
			OptionException exception = getException();
			Group group = getGroup();
			Set displaySettings = getDisplaySettings();
			Comparator comparator = getComparator();
			Set lineUsageSettings = getLineUsageSettings();
			int pageWidth = getPageWidth();
			String gutterCenter = getGutterCenter();
			PrintWriter out = getPrintWriter();

			// Display a divider.
			printDivider();

			// The option signifies the object to be displayed next.  If none is
			// present then use the group.
			final Option option = ((exception != null) && (exception.getOption() != null))
				? exception.getOption()
				: group;

			// Determine the maximum usage length for the lines of the object and
			// its (grand)children.
			int usageWidth = 0;
			final List helpLines = option.helpLines(0, displaySettings, comparator);
			for (
				Iterator helpLineI = helpLines.iterator();
				helpLineI.hasNext();)
			{
				final HelpLine helpLine = (HelpLine) helpLineI.next();
				String usage = helpLine.usage(lineUsageSettings, comparator);
				usageWidth = Math.max(usageWidth, usage.length());
			}

			// Since these lines are printed a number of times we force the common lines
			// to be built at this point and then print it.
			final StringBuffer blankSB = new StringBuffer();
			for (int i = 0; i < usageWidth; i++)
			{
				blankSB.append(' ');
			}

			// Based on the widths determined above we can now format the lines.
			final int descriptionWidth = Math.max(1, pageWidth - gutterCenter.length() - usageWidth);
			for (Iterator ls = helpLines.iterator(); ls.hasNext();)
			{
				final HelpLine helpLine = (HelpLine) ls.next();
				// Now we simply print each component.
				final List descList = wrap(helpLine.getDescription(), descriptionWidth);
				final Iterator descriptionI = descList.iterator();
				printGutterLeft();
				pad(helpLine.usage(lineUsageSettings, comparator), usageWidth, out);
				out.print(gutterCenter);
				pad((String) descriptionI.next(), descriptionWidth, out);
				printGutterRight();
				out.println();
				while (descriptionI.hasNext())
				{
					printGutterLeft();
					out.print(blankSB);
					out.print(gutterCenter);
					pad((String) descriptionI.next(), descriptionWidth, out);
					printGutterRight();
					out.println();
				}
				// printCommandHelp enables double spacing for simple commands and turns it off for
				// commands that have sub-commands.
				if (doubleSpace)
				{
					out.println();
				}
			}


			// Display a divider to separate usage text from subsequent information.
			printDivider();
		}
	}

	@Override
	protected void executeJson(IProgressMonitor monitor) throws CollabClientException
	{
		execute(monitor);
	}

	protected void execute(IProgressMonitor monitor) throws CollabClientException
	{
		// XML export takes precedence over every topic and returns without printing console help.
		if (outputHmXml != null)
		{
			try
			{
				writeHmXml();
			}
			catch (IOException e)
			{
				throw new CollabClientException("Error writing xml output", e);
			}
			return;
		}

		if (TOPIC_GLOBAL_OPTIONS.equalsIgnoreCase(topic))
		{
			printGlobalOptionsHelp();
			return;
		}

		if (TOPIC_BATCH_XML.equalsIgnoreCase(topic))
		{
			try
			{
				BatchCommandsRefByXml.printFullSchema(main, System.out);
			}
			catch (IOException e)
			{
				throw new CollabClientException("Could not print xml schema", e);
			}
			return;
		}

		// Prints help for every command in the tree, with undocumented entries and all SCMs
		// included.
		if ("all-commands".equalsIgnoreCase(topic))
		{
			undoc = true;
			showAll = true;
			recursivePrintCommandHelp(main);
			return;
		}

		// The topic goes first, so topic "admin" with subtopics ["review-xml"] is parsed as
		// ["admin", "review-xml"]; the final true and false flags are passed through to CLI
		// unchanged.
		if (!StringUtils.isEmpty(topic))
		{
			command = CLI.parseGlobalOptionsAndCommand(main, ArrayUtils.add(subTopics, 0, topic), null, null, null, true, false);
			if (command == null)
			{
				// un-recognized argument
				System.err.println("Unrecognized help topic - for more information try running '" + getHelpCommand(DESCRIPTOR) + "'");
				// An unknown topic prints only help's own usage lines.
				setUsageOnly(true);
				command = DESCRIPTOR;
			}
		}
		// With no topic, help for the root command lists all top-level commands.
		if (command == null)
			command = main;

		printCommandHelp();
	}

	/**
	 * Page width is 80 minus the caller's indent and HELP_INDENT, so command help gets 78 columns
	 * and the indented global-options help 76.
	 */
	private HelpFormatter getHelpFormatter(int maxIndent, boolean doubleSpace)
	{
		// Left and right gutters are empty and the center gutter is four spaces wide.
		HelpFormatter formatter = new CollabHelpFormatter("", "    ", "", 80 - maxIndent - HELP_INDENT.length(), doubleSpace);
		formatter.setPrintWriter(new PrintWriter(System.err));
		formatter.setHeader(main.getFullName() + " v" + Product.current.getProductVersionNumber());
		formatter.getLineUsageSettings().add(DisplaySetting.DISPLAY_PROPERTY_OPTION);
		formatter.getFullUsageSettings().remove(DisplaySetting.DISPLAY_ARGUMENT_NUMBERED);
		return formatter;
	}

	private void printGlobalOptionsHelp()
	{
		HelpFormatter formatter = getHelpFormatter(HELP_INDENT.length(), false);
		formatter.printHeader();

		formatter.printWrapped("Usage:");
		formatter.printWrapped(main.getFullName() + " [global-options] command [command-options]");
		if (usageOnly)
		{
			formatter.getPrintWriter().flush();
			return;
		}

		// A null argument to printWrapped is used throughout as a blank separator line.
		formatter.printWrapped(null);

		// Option help is rendered into a buffer first so HELP_INDENT can be added to each line
		// before it reaches the real writer.
		PrintWriter helpOutput = formatter.getPrintWriter();
		StringWriter helpBuffer = new StringWriter();
		formatter.setPrintWriter(new PrintWriter(helpBuffer));
		formatter.setGroup(CLI.getGlobalOptions(undoc, true));
		formatter.getLineUsageSettings().add(DisplaySetting.DISPLAY_ARGUMENT_BRACKETED);
		formatter.printHelp();
		formatter.getPrintWriter().flush();

		for (String helpLine : Strings.breakIntoLines(helpBuffer.toString()))
		{
			helpOutput.append(HELP_INDENT);
			helpOutput.append(helpLine);
			helpOutput.append("\n");
		}

		helpOutput.flush();
	}

	/**
	 * Sets the command field before each printCommandHelp call because that method reads the
	 * field, not a parameter; it recurses depth-first into sub-commands.
	 */
	private void recursivePrintCommandHelp(ICommandDescriptor command) throws CollabClientException
	{
		this.command = command;
		printCommandHelp();
		if (command instanceof ISubCommanderDescriptor)
		{
			for (ICommandDescriptor descriptor : ((ISubCommanderDescriptor) command).getCommands())
			{
				recursivePrintCommandHelp(descriptor);
			}
		}
	}

	private void printCommandHelp() throws CollabClientException
	{
        // Commands with sub-commands list their children as a group; simple commands list their
        // options with double spacing.
        boolean isSubCommander = command instanceof ISubCommanderDescriptor;
		boolean isTopLevel = main.equals(command);
		HelpFormatter formatter = getHelpFormatter(0, !isSubCommander);
		formatter.printHeader();

		// The real writer is saved here and restored after the usage lines have been buffered and
		// filtered.
		PrintWriter helpOutput = formatter.getPrintWriter();
		StringWriter helpBuffer = new StringWriter();
		formatter.setPrintWriter(new PrintWriter(helpBuffer));

		// Strips the root name and the following space, so "ccollab admin review-xml" under
		// "ccollab" gives "admin review-xml"; for the root itself, StringUtils.substring returns
		// an empty string because the start index is past the end.
		String commandName = StringUtils.substring(command.getFullName(), main.getFullName().length() + 1);
		IScmSystem scmSystem = null;
		// The SCM is looked up only when full help will be shown; a usage-only run leaves it null.
		if (!isUsageOnly())
		{
			String scmName = getScmOptions().getScm();
			if (!StringUtils.isBlank(scmName))
			{
				scmSystem = ScmUtils.getScmSystemFromToken(scmName);
			}
			else
			{
				// Try to determine the SCM system
				try
				{
					// With no --scm option, requireScm tries to find one; if it fails, scmSystem
					// stays null and the SCM-specific notes and warnings below are skipped.
					scmSystem = requireScm(null, new NullProgressMonitor(), ScmUtils.SCMS).getScmSystem();
				}
				catch (CollabClientException e)
				{
					// could not prompt for an scm - just go with all commands
				}
			}
		}

        Group group;
		if (isSubCommander)
		{
			formatter.printWrapped("Usage:");
			if (isTopLevel)
				formatter.printWrapped(main.getFullName() + " [global-options] command [command-options]");
			else
				formatter.printWrapped(main.getFullName() + " [global-options] " + commandName +
													   " sub-command [sub-command-options]");

            // With --show-all, null is passed instead of the detected SCM when the sub-command
            // group is built.
            group = CLI.toCLI(command, isShowAll() ? null : scmSystem, getUndoc(), null, true).getChildren();
        }
		else
		{
            // Simple commands print their usage line from the formatter's shell command and option
            // group.
            group = CLI.getCommandCLIOptions((ISimpleCommandDescriptor) command, getUndoc());
            formatter.setShellCommand(main.getFullName() + " [global-options] " + commandName);
            formatter.setGroup(group);
            formatter.printUsage();
        }

		formatter.getPrintWriter().flush();
		// Buffered usage lines are copied to the real writer with each "[] " removed.
		for (String helpLine : Strings.breakIntoLines(helpBuffer.toString()))
		{
			// Removes each "[] " sequence (an empty optional argument marker and its following space).
			helpOutput.append(StringUtils.remove(helpLine, "[] "));
			helpOutput.append("\n");
		}
		formatter.setPrintWriter(helpOutput);
		formatter.getPrintWriter().flush();

		if (usageOnly)
			return;

		formatter.printWrapped(null);

		// The root command has no name line; every other command shows "name - one-line
		// description".
		if (!isTopLevel)
		{
			formatter.printWrapped(command.getName() + " - " + command.getOneLineDescription());
			formatter.printWrapped(null);
		}

		if (scmSystem != null)
		{
			if (isSubCommander)
			{
				if (!isShowAll())
				{
					formatter.printWrapped("Displaying only " +
							(isTopLevel ? "commands" : "sub-commands") +
							" recommended for " + scmSystem.getName() +
							".  To see all " + (isTopLevel ? "commands" : "sub-commands") +
                            " run 'help' with the '--show-all' option.");
					formatter.printWrapped(null);
				}
			}
			else
			{
				// The warning appears only when the command lists recommended SCMs and the
				// detected one is not among them; a null or empty list means no warning.
				Collection<IScmSystem> recommendedScms = command.getRecommendedScms();
				if (recommendedScms != null && !recommendedScms.isEmpty() && !recommendedScms.contains(scmSystem))
				{
					formatter.printWrapped("Warning: This command is not recommended for " + scmSystem.getName());
					formatter.printWrapped(null);
				}
			}
		}

		// Print the option group's name.
		formatter.printWrapped(group.getPreferredName());
		formatter.printWrapped(null);

		// Print help for command options.
		formatter.setGroup(group);
		// The group name was already printed above, so it is not repeated in the option list.
		formatter.getDisplaySettings().remove(DisplaySetting.DISPLAY_GROUP_NAME);
		formatter.getLineUsageSettings().add(DisplaySetting.DISPLAY_ARGUMENT_BRACKETED);
		// For sub-commanders only the child command entries are listed, not what those children
		// contain.
		if (isSubCommander)
			formatter.getDisplaySettings().remove(DisplaySetting.DISPLAY_PARENT_CHILDREN);
		formatter.printHelp();

		// The long description may depend on the SCM, and null is passed when none was found.
		final String longDescription = command.getLongDescription(scmSystem);
		if (longDescription != null)
		{
			if (isSubCommander)
				formatter.printWrapped(null);
			// Tabs become four spaces and CRLF becomes LF before wrapping.
			String description = StringUtils.replace(longDescription, "\t", "    ");
			description = StringUtils.replace(description, "\r\n", "\n");
			formatter.printWrapped(description);
		}

		// The closing hint says "command-name" at the top level and "sub-command-name" below it.
		if (isSubCommander)
		{
			formatter.printWrapped(null);
			formatter.printWrapped("Run '" + main.getFullName() + " help " + commandName + " <" + (isTopLevel ? "" : "sub-") + "command-name>' to display help about " +
								   "a specific " + (isTopLevel ? "" : "sub-") + "command, or '" + main.getFullName() + " help " + TOPIC_GLOBAL_OPTIONS + "' to " +
								   "display help about global options");
		}

		formatter.getPrintWriter().flush();
	}

	/**
	 * Files go under Topics/Generated, Maps and Baggage/Generated inside outputHmXml, and each
	 * directory is created on demand.
	 */
	private void writeHmXml() throws IOException
	{
		final File mapsDir = new File(outputHmXml, MAPS);
		final File topicsDir = new File(outputHmXml, TOPICS);
		final File topicsGeneratedDir = new File(topicsDir, GENERATED);

		// A local root descriptor looked up by name, which hides the provided main field within
		// this method.
		final ISubCommanderDescriptor main = Main.getMainCommand("ccollab");

		// global-options
		new WriterHelper(topicsGeneratedDir, "Cmdline-global-options.xml")
		{
			@Override
			void printXml(HelpManualXmlWriter writer) throws IOException
			{
				writer.printGlobalOptionsTopic();
			}
		}.write();

		// One topic file per documented command in the tree, written depth-first.
		recursiveWriteCliTopics(main, main);

		new WriterHelper(mapsDir, "generated-cli-toc-fragment.xml")
		{
			@Override
			void printXml(HelpManualXmlWriter writer) throws IOException
			{
				writer.recursivePrintTopicRef(main, main, null, HelpManualXmlWriter.CommandFilter.ALL);
			}
		}.write();

		// Global options grouped by SCM; an SCM gets its own global-options topic only when this
		// map has an entry for it.
		final SortedMap<IScmSystem, SortedSet<ValidateBeanUtils.ValidateBeanProperty<? extends ConfigOptions>>> globalOptionsByScm = ConfigUtils.getConfigProperties();
		// Each SCM gets a recommended-commands topic and a recommended-triggers topic, an optional
		// global-options topic, and command and trigger TOC fragments.
		for (final IScmSystem scmSystem : ScmUtils.SCMS)
		{
			 /* recommended */
			new WriterHelper(topicsGeneratedDir, "cmdline-" + scmSystem.getToken() + "-recommended.xml")
			{
				@Override
				void printXml(HelpManualXmlWriter writer) throws IOException
				{
					writer.printScmRecommendedCommandsTopic(main, scmSystem, HelpManualXmlWriter.CommandFilter.NON_TRIGGER);
				}
			}.write();
			new WriterHelper(topicsGeneratedDir, "triggers-" + scmSystem.getToken() + "-recommended.xml")
			{
				@Override
				void printXml(HelpManualXmlWriter writer) throws IOException
				{
					writer.printScmRecommendedCommandsTopic(main, scmSystem, HelpManualXmlWriter.CommandFilter.TRIGGER);
				}
			}.write();

			// global-options-<scm>
			if (globalOptionsByScm.get(scmSystem) != null)
			{
				new WriterHelper(topicsGeneratedDir, HelpManualXmlWriter.getScmSpecificGlobalOptionsTopicId(scmSystem) + ".xml")
				{
					@Override
					void printXml(HelpManualXmlWriter writer) throws IOException
					{
						writer.printScmSpecificGlobalOptionsTopic(scmSystem);
					}
				}.write();
			}

			/* toc-fragment */
			new WriterHelper(mapsDir, "generated-cli-toc-fragment_" + scmSystem.getToken() + ".xml")
			{
				@Override
				void printXml(HelpManualXmlWriter writer) throws IOException
				{
					writer.recursivePrintTopicRef(main, main, scmSystem, HelpManualXmlWriter.CommandFilter.NON_TRIGGER);
				}
			}.write();
			new WriterHelper(mapsDir, "generated-triggers-toc-fragment_" + scmSystem.getToken() + ".xml")
			{
				@Override
				void printXml(HelpManualXmlWriter writer) throws IOException
				{
					writer.recursivePrintTopicRef(main, main, scmSystem, HelpManualXmlWriter.CommandFilter.TRIGGER);
				}
			}.write();
		}


		// write batch-xml.xsd
		final File baggageDir = new File(outputHmXml, BAGGAGE);
		final File baggageGeneratedDir = new File(baggageDir, GENERATED);
		// The schema goes to Baggage/Generated, which WriterHelper does not create, so it is made
		// here.
		FileUtils.forceMkdir(baggageGeneratedDir);

		final File batchXmlXsd = new File(baggageGeneratedDir, BATCH_XML_XSD);
		FileOutputStream output = null;
		try
		{
			output = new FileOutputStream(batchXmlXsd);
			System.out.println("writing file " + batchXmlXsd.getAbsolutePath());
			BatchCommandsRefByXml.printFullSchema(main, output);
		}
		finally
		{
			// The stream is closed even when printing the schema throws.
			if (output != null)
				output.close();
		}
	}

	/**
	 * Writes a generic topic for the command, then recurses into its children.
	 */
	private void recursiveWriteCliTopics(final ISubCommanderDescriptor main, final ICommandDescriptor command) throws IOException
	{
		final File topicsDir = new File(outputHmXml, TOPICS);
		final File topicsGeneratedDir = new File(topicsDir, GENERATED);

		// Returning here also skips the whole subtree of an undocumented command.
		if (command.isUndocumented())
			return;

		new WriterHelper(topicsGeneratedDir, HelpManualXmlWriter.getTopicId(command, null) + ".xml")
		{
			@Override
			void printXml(HelpManualXmlWriter writer) throws IOException
			{
				writer.printTopic(main, command, null);
			}
		}.write();

		// delta topics if needed
		if (HelpManualXmlWriter.isScmSpecific(command))
		{
			// A separate topic for each recommended SCM is written only when the command is
			// SCM-specific and recommends more than one SCM.
			if (command.getRecommendedScms().size() > 1)
			{
				for (final IScmSystem scmSystem : command.getRecommendedScms())
				{
					new WriterHelper(topicsGeneratedDir, HelpManualXmlWriter.getTopicId(command, scmSystem) + ".xml")
					{
						@Override
						void printXml(HelpManualXmlWriter writer) throws IOException
						{
							writer.printTopic(main, command, scmSystem);
						}
					}.write();
				}
			}
		}

		if (command instanceof ISubCommanderDescriptor)
		{
			for (final ICommandDescriptor descriptor : ((ISubCommanderDescriptor) command).getCommands())
			{
				recursiveWriteCliTopics(main, descriptor);
			}
		}
	}

	/**
	 * Subclasses provide only the file body in printXml; write creates the directory, opens the
	 * file, writes the document start and closes the writer.
	 */
	private abstract static class WriterHelper
	{
		private final File parentDir;
		private final String fileName;

		public WriterHelper(File parentDir, String fileName)
		{
			this.parentDir = parentDir;
			this.fileName = fileName;
		}

		abstract void printXml(HelpManualXmlWriter writer) throws IOException;

		public void write() throws IOException
		{
			HelpManualXmlWriter writer = null;
			try
			{
				// forceMkdir also creates missing parent directories, such as Topics before
				// Topics/Generated.
				FileUtils.forceMkdir(parentDir);
				final File file = new File(parentDir, fileName);
				System.out.println("writing file " + file);
				writer = new HelpManualXmlWriter(new FileOutputStream(file));
				writer.printDocumentStart();
				printXml(writer);
			}
			finally
			{
				if (writer != null)
				{
					try
					{
						// Errors from close are ignored, so a failure in printXml is the exception
						// that reaches the caller.
						writer.close();
					}
					catch (IOException ignored)
					{
					}
				}
			}
		}
	}
}
