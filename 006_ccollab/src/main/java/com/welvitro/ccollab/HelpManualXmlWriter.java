package com.welvitro.ccollab;

import com.welvitro.beans.ConfigOptions;
import com.welvitro.beans.ConfigUtils;
import com.welvitro.beans.GlobalOptions;
import com.welvitro.beans.ScmOptions;
import com.welvitro.beans.ValidateBean;
import com.welvitro.beans.ValidateBeanUtils.ValidateBeanProperty;
import com.welvitro.ccollab.client.NullClient;
import com.welvitro.ccollab.client.commands.Command;
import com.welvitro.ccollab.client.commands.CommandBatch;
import com.welvitro.ccollab.client.commands.CommandSet;
import com.welvitro.ccollab.client.commands.CommandUtils;
import com.welvitro.ccollab.client.commands.ICommandDescriptor;
import com.welvitro.ccollab.client.commands.ICommandNeedsMain;
import com.welvitro.ccollab.client.commands.ISimpleCommandDescriptor;
import com.welvitro.ccollab.client.commands.ISubCommanderDescriptor;
import com.welvitro.ccollab.client.commands.ITriggerCommandDescriptor;
import com.welvitro.ccollab.client.commands.admin.group.CommandGroupSync;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.io.XmlWriter;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.ScmUtils;
import com.welvitro.scm.impl.none.NoneSystem;
import com.welvitro.util.Streams;
import com.welvitro.util.Strings;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.SortedSet;

import org.apache.commons.cli2.DisplaySetting;
import org.apache.commons.cli2.Option;
import org.apache.commons.cli2.util.HelpFormatter;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.eclipse.core.runtime.NullProgressMonitor;

class HelpManualXmlWriter extends XmlWriter
{
    private static final String GLOBAL_OPTIONS_TOPIC_ID = "cmdline-global-options";

    static String getTopicId(ICommandDescriptor command, IScmSystem scmSystem)
    {
        String topicId = StringUtils.replaceChars(command.getFullName(), ' ', '-');
        if(scmSystem != null)
        {
            if(isScmSpecific(command))
            {
                if(command.getRecommendedScms().size() > 1)
                {
                    topicId += "_" + scmSystem.getToken();
                }
            }
        }

        return topicId;
    }

    public static boolean isScmSpecific(ICommandDescriptor command)
    {
        Collection<IScmSystem> recommendedScms = command.getRecommendedScms();
        return recommendedScms != null && !ScmUtils.SCMS.equals(recommendedScms);
    }


    public HelpManualXmlWriter(OutputStream outputStream)
    {
        super(outputStream, XmlWriter.XmlVersion.VERSION_1_0);
    }

    public static final String STYLECLASS_NORMAL = "Normal";
    public static final String STYLECLASS_HEADING1 = "Heading1";
    public static final String STYLECLASS_HEADING2 = "Heading2";
    public static final String STYLECLASS_CODE_EXAMPLE = "Code Example";
    public static final String STYLECLASS_COMMANDLINE_HELP = "Command-line Help";

    public void printParagraphStart() throws IOException
    {
        printParagraphStart(STYLECLASS_NORMAL);
    }

    public void printParagraphStart(String styleClass) throws IOException
    {
        printElementStart("para");
        if(styleClass != null)
        {
            printAttribute("styleclass", styleClass);
        }
    }

    public void printParagraphEnd() throws IOException
    {
        printElementEnd();
    }

    public void printTextStart(String styleClass) throws IOException
    {
        printElementStart("text");
        if(styleClass != null)
        {
            printAttribute("styleclass", styleClass);
        }
    }

    public void printTextStart() throws IOException
    {
        printTextStart(STYLECLASS_NORMAL);
    }

    public void printTextEnd() throws IOException
    {
        printElementEnd();
    }

    public void printTextWhole(String text, String styleClass) throws IOException
    {
        printTextStart(styleClass);
        printContent(text);
        printTextEnd();
    }

    public void printTextWhole(String text) throws IOException
    {
        printTextWhole(text, STYLECLASS_NORMAL);
    }

    public void printTextSpace() throws IOException
    {
        printTextStart();
        printContent("");
        printRawXml("&#32;");
        printTextEnd();

    }
    public void printParagraphWhole(String text, String styleClass) throws IOException
    {
        printParagraphStart();
        printTextWhole(text, styleClass);
        printParagraphEnd();
    }

    public void printParagraphWhole(String text) throws IOException
    {
        printParagraphWhole(text, STYLECLASS_NORMAL);
    }

    public void printDraftComment(String comment) throws IOException
    {
        printElementStart("draft-comment");
        printAttribute("width", "600px");
        printCdataStart();
        printContentCdata(comment);
        printCdataEnd();
        printElementEnd();
    }

    public void printAnchor(String id) throws IOException
    {
        printElementStart("anchor");
        printAttribute("id", id);
        printElementEnd();
    }

    public void printFileLink(String text, String relativePathToFile) throws IOException, IllegalArgumentException
    {
        printElementStart("link");
        printAttribute("displaytype", "text");
        printAttribute("type", "filelink");
        printAttribute("href", relativePathToFile);
        printContent(text);
        printElementEnd();
    }

    public void printTopicLink(String text, String topicId, String anchor) throws IOException, IllegalArgumentException
    {
        printElementStart("link");
        printAttribute("displaytype", "text");
        printAttribute("type", "topiclink");
        printAttribute("href", topicId);
        if(StringUtils.isNotBlank(anchor))
        {
            printAttribute("anchor", anchor);
        }
        printContent(text);
        printElementEnd();
    }

    public void printTopicLink(String text, String topicId) throws IOException
    {
        printTopicLink(text, topicId, null);
    }

    public void printSnippet(String topicId) throws IOException
    {
        printElementStart("snippet");
        printAttribute("src", topicId);
        printElementEnd();
    }

    public interface TableCellCallback
    {
        void printCell() throws IOException;
    }

    public class SimpleTextCellCallback implements TableCellCallback
    {
        private String text;

        public SimpleTextCellCallback(String text)
        {
            this.text = text;
        }

        public void printCell() throws IOException
        {
            printParagraphWhole(text);
        }
    }

    public class Table
    {
        private final String[] headerRow;
        private List<TableCellCallback[]> rows = new ArrayList<TableCellCallback[]>();

        private Table(String... headerRow)
        {
            this.headerRow = headerRow;
        }

        public void addRow(String... row)
        {
            TableCellCallback[] textCallbacks = new TableCellCallback[row.length];
            for(int i=0; i<row.length; i++)
            {
                textCallbacks[i] = new SimpleTextCellCallback(row[i]);
            }
            addRow(textCallbacks);
        }

        public void addRow(TableCellCallback... row)
        {
            Validate.isTrue(row.length == headerRow.length);
            rows.add(row);
        }

    }

    public void printTable(Table table) throws IOException
    {
        printElementStart("table");

        printAttribute("rowcount", table.rows.size());
        printAttribute("colcount", table.headerRow != null ? table.headerRow.length : 0);
        printAttribute("cellpadding", "5px");
        printAttribute("style", "width:100%; cell-padding:3px; border-width:1px; border-collapse:collapse; cell-border-width:1px; border-color:#000000;");

        if(table.headerRow != null && table.headerRow.length > 0)
        {
            printElementStart("thead");

            for(String cell : table.headerRow)
            {
                printElementStart("td");
                printParagraphWhole(cell);
                printElementEnd();
            }

            printElementEnd();
        }

        for(TableCellCallback[] row : table.rows)
        {
            printElementStart("tr");

            for(TableCellCallback cellCallback : row)
            {
                printElementStart("td");
                cellCallback.printCell();
                printElementEnd();
            }

            printElementEnd();
        }

        printElementEnd();
    }

    private void printCommandLineHelp(CommandHelp help, IScmSystem scmSystem) throws IOException
    {
        String commandHelp = Streams.captureStderr(new Runnable()
        {
            public void run()
            {
                try
                {
                    help.validateAndExecute(null, new NullClient(), new GlobalOptions(), ScmOptions.create(scmSystem != null ? scmSystem.getToken() : NoneSystem.INSTANCE.getToken()), new NullProgressMonitor());
                }
                catch(ValidateBean.ValidationException e)
                {
                    throw new RuntimeException(e);
                }
                catch(CollabClientException e)
                {
                    throw new RuntimeException(e);
                }
            }
        });

        List<String> lines = new ArrayList<String>(Arrays.asList(Strings.breakIntoLines(commandHelp)));
        lines.remove(0);

        if(help.isUsageOnly())
        {
            StringBuffer stripped = new StringBuffer();
            for(String line : lines)
            {
                stripped.append(StringUtils.strip(line)).append(' ');
            }
            lines = Collections.singletonList(stripped.toString());
        }

        if(!help.isUsageOnly())
        {
            if(help.command instanceof ISubCommanderDescriptor)
            {
                int lastParagraphStart = lines.size() - 1;
                while(StringUtils.isNotBlank(lines.get(lastParagraphStart)))
                {
                    lastParagraphStart--;
                }
                lines = lines.subList(0, lastParagraphStart);
            }
        }

        for(String line : lines)
        {
            printParagraphStart();
            printTextStart(STYLECLASS_COMMANDLINE_HELP);
            line = sgmlEncode(line);
            if(!help.isUsageOnly())
            {
                line = StringUtils.replace(line, " ", "&#0160;");
            }
            printContent("");
            printRawXml(line);
            printTextEnd();
            printParagraphEnd();
        }
    }

    public void printHeaderWhole(String title) throws IOException
    {
        printElementStart("header");
        printParagraphWhole(title, HelpManualXmlWriter.STYLECLASS_HEADING1);
        printElementEnd();
    }

    public void printTopicStart(String title) throws IOException, IllegalArgumentException
    {
        printElementStart("topic");

        printElementStart("body");

        if(title != null)
        {
            printHeaderWhole(title);
        }

        printParagraphStart();
        printDraftComment("Generated by \"ccollab help --output-hm-xml\" - do not edit manually.");
        printParagraphEnd();
    }

    public void printTopicEnd() throws IOException
    {
        printElementEnd();
        printElementEnd();
    }

    private void printOptionsTable(Collection<? extends ValidateBeanProperty> options, boolean showOptionality, final boolean createAnchors) throws IOException
    {
        final Set displaySettings = new HashSet(HelpFormatter.DEFAULT_LINE_USAGE_SETTINGS);
        displaySettings.remove(DisplaySetting.DISPLAY_ARGUMENT_NUMBERED);
        displaySettings.add(DisplaySetting.DISPLAY_ARGUMENT_BRACKETED);
        displaySettings.remove(DisplaySetting.DISPLAY_OPTIONAL);

        Table table;
        if(showOptionality)
        {
            table = new Table("Option", "Required?", "Description");
        }
        else
        {
            table = new Table("Option", "Description");
        }

        for(final ValidateBeanProperty option : options)
        {
            if(option.isUndocumented() || !option.hasAffinity(ValidateBean.ClientAffinity.Client.CMDLINE))
            {
                continue;
            }

            Option cliOption = CLI.toCLI(option);

            final StringBuffer buffer = new StringBuffer();
            cliOption.appendUsage(buffer, displaySettings, null);

            TableCellCallback optionCell = new TableCellCallback()
            {
                public void printCell() throws IOException
                {
                    printParagraphStart();
                    if(createAnchors)
                    {
                        printAnchor(option.token);
                    }
                    printTextWhole(buffer.toString());
                    printParagraphEnd();
                }
            };

            TableCellCallback descriptionCell = new SimpleTextCellCallback(option.description);
            if(showOptionality)
            {
                table.addRow(optionCell, new SimpleTextCellCallback(option.isRequired() ? "Y" : "N"), descriptionCell);
            }
            else
            {
                table.addRow(optionCell, descriptionCell);
            }
        }

        printTable(table);
    }

    private void printOptionsTable(Set<? extends ValidateBeanProperty<?>> options, String title, boolean showOptionality, boolean createAnchors) throws IOException
    {
        if(!options.isEmpty())
        {
            printParagraphStart();
            printTextWhole(title, STYLECLASS_HEADING2);
            printOptionsTable(options, showOptionality, createAnchors);
            printParagraphEnd();
        }
    }

    public static String getScmSpecificGlobalOptionsTopicId(IScmSystem scmSystem)
    {
        return GLOBAL_OPTIONS_TOPIC_ID + "-" + scmSystem.getToken();
    }

    public void printScmSpecificGlobalOptionsTopic(IScmSystem scmSystem) throws IOException
    {
        printTopicStart(null);


        printOptionsTable(ConfigUtils.getConfigProperties().get(scmSystem), scmSystem.getName() + "-specific Options", false, false);


        printTopicEnd();
    }

    public void printGlobalOptionsTopic() throws IOException
    {
        printTopicStart("Command-line Global Options Reference");

        printParagraphWhole("Usage:", STYLECLASS_HEADING2);
        printParagraphWhole("ccollab [global-options] command [command-options]", STYLECLASS_CODE_EXAMPLE);
        printParagraphWhole("");
        printParagraphStart();
        printTextWhole("Global Options can be specified on the command-line, or they can be saved and applied to every command using '");
        printTopicLink("ccollab set", getTopicId(CommandSet.DESCRIPTOR, null));
        printTextWhole("'." );
        printParagraphEnd();
        printParagraphWhole("");


        Map<IScmSystem, SortedSet<ValidateBeanProperty<? extends ConfigOptions>>> globalOptionsByScm = ConfigUtils.getConfigProperties();

        printOptionsTable(globalOptionsByScm.get(null), "General Options", false, true);

        printParagraphWhole("");

        for(Map.Entry<IScmSystem, SortedSet<ValidateBeanProperty<? extends ConfigOptions>>> entry : globalOptionsByScm.entrySet())
        {
            IScmSystem scmSystem = entry.getKey();
            Set<ValidateBeanProperty<? extends ConfigOptions>> scmSpecificOptions = entry.getValue();

            if(scmSystem != null && !scmSpecificOptions.isEmpty())
            {
                printParagraphStart();
                printAnchor(scmSystem.getToken());
                printSnippet(getScmSpecificGlobalOptionsTopicId(scmSystem));
                printParagraphEnd();
                printParagraphWhole("");
            }
        }

        printTopicEnd();
    }

    public enum CommandFilter
    {
        TRIGGER("Trigger")
        {
            boolean matches(ICommandDescriptor command)
            {
                return command instanceof ITriggerCommandDescriptor;
            }
        },
        NON_TRIGGER("Command")
        {
            boolean matches(ICommandDescriptor command)
            {
                return !TRIGGER.matches(command);
            }
        },
        ALL("Command")
        {
            boolean matches(ICommandDescriptor command)
            {
                return true;
            }
        };

        public final String name;

        CommandFilter(String name)
        {
            this.name = name;
        }

        abstract boolean matches(ICommandDescriptor command);
    }

    public void recursivePrintTopicRef(ISubCommanderDescriptor main, ICommandDescriptor command, IScmSystem scmSystem, CommandFilter commandFilter) throws IOException
    {
        if(command.isUndocumented())
        {
            return;
        }


        boolean printCommand;

        if(scmSystem != null)
        {
            printCommand = isScmSpecific(command) && command.getRecommendedScms().contains(scmSystem);
        }
        else
        {
            printCommand = true;
        }

        printCommand &= commandFilter.matches(command);

        if(printCommand)
        {
            String topicId = getTopicId(command, scmSystem);
            final String TOPIC_TYPE = "topic";

            printElementStart("topicref");
            printAttribute("type", TOPIC_TYPE);
            printAttribute("href", topicId);
            printAttribute("build", "ALL");

            String caption = command.getName();
            if(scmSystem != null)
            {
                if(command.getRecommendedScms().size() > 1)
                {
                    caption += " (for " + scmSystem.getName() + ")";
                }
            }

            if(command.getParent() == null)
            {
                caption = "Command-line Reference";
            }

            printElementWhole("caption", caption);
        }

        if(command instanceof ISubCommanderDescriptor)
        {
            for(ICommandDescriptor subCommand : ((ISubCommanderDescriptor)command).getCommands())
            {
                recursivePrintTopicRef(main, subCommand, scmSystem, commandFilter);
            }
        }

        if(printCommand)
        {
            printElementEnd();
        }
    }

    public void printTopic(ISubCommanderDescriptor main, final ICommandDescriptor command, IScmSystem scmSystem) throws IOException
    {
        String title = command.getFullName();
        if(scmSystem != null)
        {
            title += " (for " + scmSystem.getName() + ")";
        }

        printTopicStart(title);

        CommandHelp help = new CommandHelp();
        ((ICommandNeedsMain)help).provideMain(main);
        help.command = command;
        help.setUsageOnly(true);
        printCommandLineHelp(help, null);
        printParagraphWhole("");

        printParagraphStart();
        printTextWhole(command.getName(), HelpManualXmlWriter.STYLECLASS_COMMANDLINE_HELP);
        printTextWhole(" - " + command.getOneLineDescription());
        printParagraphEnd();

        printParagraphWhole("");


        if(command instanceof ISubCommanderDescriptor)
        {
            printParagraphStart();
            printAnchor("sub-commands");
            printTextWhole("Sub-Commands", STYLECLASS_HEADING2);

            Table table = new Table("Sub-Command", "Description");

            for(final ICommandDescriptor subCommand : ((ISubCommanderDescriptor)command).getCommands())
            {
                if(subCommand.isUndocumented())
                {
                    continue;
                }
                
                table.addRow(
                        new TableCellCallback()
                        {
                            public void printCell() throws IOException
                            {
                                printParagraphStart();
                                printTopicLink(subCommand.getName(), getTopicId(subCommand, null));
                                printParagraphEnd();
                            }
                        },
                        new SimpleTextCellCallback(subCommand.getOneLineDescription())
                         );
            }

            printTable(table);
            printParagraphEnd();
            printParagraphWhole("");
        }
        else
        {
            List<CommandUtils.CommandPart<Command>> options = CommandUtils.getOptions(((ISimpleCommandDescriptor)command).getCommand());
            if(!options.isEmpty())
            {
                printParagraphStart();
                printAnchor("options");
                printTextWhole("Command Options", STYLECLASS_HEADING2);
                printOptionsTable(options, true, true);
                printParagraphEnd();
                printParagraphWhole("");
            }
        }


        String longDescription = command.getLongDescription(scmSystem);
        if(!StringUtils.isBlank(longDescription))
        {
            if(scmSystem == null)
            {
                if(isScmSpecific(command))
                {
                    if(command.getRecommendedScms().size() > 1)
                    {
                        printParagraphStart();
                        printTextWhole("(See Version Control specific description - ");
                        for(IScmSystem recommendedScm : command.getRecommendedScms())
                        {
                            printTopicLink(recommendedScm.getName(), getTopicId(command, recommendedScm), "description");
                            printTextSpace();
                        }
                        printTextWhole(")");
                        printParagraphEnd();
                        printParagraphWhole("");

                    }
                }
            }

            String[] lines = Strings.breakIntoLines(longDescription);
            for(int i=0; i<lines.length; i++)
            {
               printParagraphStart();
               if(i==0)
               {
                   printAnchor("description");
               }
               String line = lines[i];
               while(line.length() > 0)
               {
                   if('\t' == line.charAt(0))
                   {
                       printElementWhole("tab", (String)null);
                       line = line.substring(1);
                   }
                   else
                   {
                       String text = StringUtils.substringBefore(line, "\t");

                       if(CommandBatch.DESCRIPTOR.equals(command))
                       {
                           String textBeforeLink = StringUtils.substringBefore(text, "full XML Schema");
                           String textAfterLink = StringUtils.substringAfter(text, "full XML Schema");

                           printTextWhole(textBeforeLink);
                           if(StringUtils.isNotBlank(textAfterLink))
                           {
                               printFileLink("full XML Schema", "batch-xml.xsd");
                               printTextWhole(textAfterLink);
                           }
                       }
                       else
                       {
                           printTextWhole(text);
                       }

                       line = line.substring(text.length());
                   }
               }

               printParagraphEnd();
            }
        }

        if(CommandGroupSync.DESCRIPTOR.equals(command))
        {
            printParagraphStart();
            printTextWhole("See ");
            printFileLink("full XML Schema", "group-sync-xml.xsd");
            printTextWhole(".");
            printParagraphEnd();
        }


        printTopicEnd();
    }

    public void printScmRecommendedCommandsTopic(ISubCommanderDescriptor main, IScmSystem scmSystem, CommandFilter commandFilter) throws IOException
    {
        List<ICommandDescriptor> scmRecommendedCommands = new ArrayList<ICommandDescriptor>();

        Queue<ISubCommanderDescriptor> subCommanders = new LinkedList<ISubCommanderDescriptor>();
        subCommanders.add(main);

        while(!subCommanders.isEmpty())
        {
            ISubCommanderDescriptor subCommander = subCommanders.remove();

            if(subCommander.isUndocumented())
            {
                continue;
            }

            for(ICommandDescriptor command : subCommander.getCommands())
            {
                if(command.isUndocumented())
                {
                    continue;
                }

                if(isScmSpecific(command))
                {
                    if(command.getRecommendedScms().contains(scmSystem))
                    {
                        if(commandFilter.matches(command))
                        {
                            scmRecommendedCommands.add(command);
                        }
                    }
                }

                if(command instanceof ISubCommanderDescriptor)
                {
                    subCommanders.add((ISubCommanderDescriptor)command);
                }
            }
        }


        String title = scmSystem.getName() + " recommended " + StringUtils.lowerCase(commandFilter.name) + "s";
        printTopicStart(title);

        printParagraphWhole(commandFilter.name + (scmRecommendedCommands.size() > 1 ? "s" : "") + " recommended for " + scmSystem.getName(), STYLECLASS_HEADING2);
        for(ICommandDescriptor command : scmRecommendedCommands)
        {
            printParagraphStart();
            printTopicLink(command.getFullName(), getTopicId(command, scmSystem));
            printTextStart();
            printContent(" - " + command.getOneLineDescription());
            printTextEnd();
            printParagraphEnd();
        }
        printParagraphWhole("");

        printTopicEnd();
    }
}
