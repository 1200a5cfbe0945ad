/*
 * Reads a batch of client commands from XML into a BatchCommands object, and writes an XML Schema
 * describing that XML. getBatchCommands resets the shared parse fields and drives a SAX parser
 * with this object as handler. startElement, characters and endElement step through ParseState,
 * buffering option text per element and applying it to a copy of the global options, or to a new
 * command instance, when the enclosing element closes. Command element names join the command path
 * below the root with underscores. Errors raised in callbacks travel as SAXException causes and
 * are unwrapped after parsing.
 */
package com.welvitro.ccollab.client.commands.argrefs;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.beans.GlobalOptions;
import com.welvitro.beans.IGlobalOptions;
import com.welvitro.beans.IScmOptions;
import com.welvitro.beans.ValidateBean;
import com.welvitro.beans.ValidateBeanConversionException;
import com.welvitro.beans.ValidateBeanUtils;
import com.welvitro.beans.ValidateBeanUtils.ValidateBeanProperty;
import com.welvitro.ccollab.client.CollabClientInvalidInputException;
import com.welvitro.ccollab.client.commands.Command;
import com.welvitro.ccollab.client.commands.ICommandDescriptor;
import com.welvitro.ccollab.client.commands.ISimpleCommandDescriptor;
import com.welvitro.ccollab.client.commands.ISubCommanderDescriptor;
import com.welvitro.collections.Pair;
import com.welvitro.io.XmlSchemaWriter;
import com.welvitro.scm.IScmSystem;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class BatchCommandsRefByXml extends DefaultHandler implements IBatchCommandsRef {
    private static final String BATCH_COMMANDS_XML = "batch-commands";

    private static final String GLOBAL_OPTIONS_XML = "global-options";


    /**
     * Joins command names into one element name, e.g. parent "admin" and child "edit" become
     * "admin_edit".
     */
    private static final String COMMAND_NAME_SEPARATOR = "_";

    /**
     * Appended to element names to form schema type names, e.g. "batch-commands" gives
     * "batch-commands-type".
     */
    private static final String SCHEMA_TYPE_SUFFIX = "-type";

    private static final String SCHEMA_REVIEW_REF_TYPE = "review-ref" + SCHEMA_TYPE_SUFFIX;

    private static final String SCHEMA_DEFECT_REF_TYPE = "defect-ref" + SCHEMA_TYPE_SUFFIX;

    private static final String SCHEMA_BOOLEAN_TYPE = "boolean" + SCHEMA_TYPE_SUFFIX;

    /**
     * Source of the XML; its stream is fetched each time getBatchCommands runs.
     */
    private final IInputStreamRef input;

    /**
     * Takes a textual spec of the input, resolved through InputStreamRefBySpec when parsing
     * starts.
     */
    public BatchCommandsRefByXml(String input) {
        this.input = new InputStreamRefBySpec(input);
    }

    public BatchCommandsRefByXml(InputStream input) {
        this.input = new InputStreamRefByObject(input, "Input Stream");
    }

    /**
     * BATCH_COMMANDS lasts until the root opens, GLOBAL_OPTIONS_OR_COMMANDS covers only the first
     * child, GLOBAL_OPTIONS is inside the options element, COMMANDS is between commands, COMMAND
     * is inside one command, and DONE follows the root's close, after which elements match no
     * case.
     */
    enum ParseState {
        BATCH_COMMANDS,
        GLOBAL_OPTIONS_OR_COMMANDS,
        GLOBAL_OPTIONS,
        COMMANDS,
        COMMAND,
        DONE,
    }

    /**
     * Returns the merged global options, the given SCM options and the commands in document order.
     * Fails with CollabClientInvalidInputException when the stream can't be opened, the XML is
     * malformed or rejected, no batch-commands element appears, or no command is given.
     */
    public BatchCommands getBatchCommands(IGlobalOptions defaultOptions, IScmOptions scmOptions, ISubCommanderDescriptor main) throws CollabClientException {
        InputStream inputStream;
        try {
            inputStream = input.getInputStream();
        } catch (IOException e) {
            throw new CollabClientInvalidInputException(e.getMessage(), e);
        }


        // These fields are shared with the SAX callbacks and reset here, so calls on one instance
        // must not overlap; XML options are applied onto the GlobalOptions.copy result.
        parseState = ParseState.BATCH_COMMANDS;
        options = (GlobalOptions) GlobalOptions.copy(defaultOptions);
        commands = new ArrayList<Pair<ISimpleCommandDescriptor, Command>>();
        this.main = main;
        try {
            final SAXParser parser;
            try {
                final SAXParserFactory factory = SAXParserFactory.newInstance();
                // batch files never need external entities
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                parser = factory.newSAXParser();
            } catch (ParserConfigurationException e) {
                throw new CollabClientException("Could not setup XML parser", e);
            }

            // Parsing calls back into startElement, characters and endElement on this object.
            parser.parse(inputStream, this);
        } catch (SAXException e) {
            // Callbacks may only throw SAXException, so input errors are wrapped as its cause and
            // unwrapped here to keep their own type and message.
            if (e.getCause() instanceof CollabClientException) {
                throw (CollabClientException) e.getCause();
            } else {
                throw new CollabClientInvalidInputException("Invalid XML: " + e.getMessage(), e);
            }
        } catch (IOException e) {
            throw new CollabClientException(e);
        }

        // A state still at BATCH_COMMANDS means the root element never opened; any other state is
        // accepted once at least one command was built.
        if (parseState == ParseState.BATCH_COMMANDS) {
            throw new CollabClientInvalidInputException("XML must contain a <" + BATCH_COMMANDS_XML + "> element");
        } else if (commands.size() == 0) {
            throw new CollabClientInvalidInputException("XML must specify at least one command");
        } else {
            return new BatchCommands(options, scmOptions, commands);
        }
    }

    /**
     * Command tree that command element names are resolved against.
     */
    protected ISubCommanderDescriptor main;

    protected ParseState parseState = ParseState.BATCH_COMMANDS;

    protected GlobalOptions options;

    /**
     * Commands in the order their elements close, each paired with its descriptor.
     */
    protected List<Pair<ISimpleCommandDescriptor, Command>> commands;

    /**
     * Descriptor of the command element currently open; null between commands.
     */
    private ISimpleCommandDescriptor command;

    /**
     * Values read inside the current global-options or command element, keyed by property: a
     * String, or a growing array for array properties, until applied at the element's end.
     */
    private Map<ValidateBeanProperty, Object> optionsBuffer;

    /**
     * Walks the tree one underscore-separated segment per level. For "admin_edit": "admin" is
     * found, is not the whole name and is a sub-commander, so the search continues inside it with
     * "edit", which matches the whole remaining name and must be a simple command. An unknown
     * segment, a sub-commander as last segment, or a simple command followed by more segments each
     * throw.
     */
    private static ISimpleCommandDescriptor resolveCommandElement(String elementName, ISubCommanderDescriptor allCommands) throws SAXException {
        ISimpleCommandDescriptor command = null;

        while (command == null) {
            // consume elementName until we get something that matches
            final String commandName = StringUtils.substringBefore(elementName, COMMAND_NAME_SEPARATOR);
            ICommandDescriptor commandDesc = allCommands.getCommand(commandName);

            if (commandDesc == null) {
                throw new SAXException(new CollabClientInvalidInputException(allCommands.getFullName() + " does not have a sub-command " + commandName));
            } else if (StringUtils.equals(commandName, elementName)) {
                if (commandDesc instanceof ISubCommanderDescriptor) {
                    throw new SAXException(new CollabClientInvalidInputException(commandDesc.getFullName() + " is not a concrete command - specify a sub-command"));
                }
                command = (ISimpleCommandDescriptor) commandDesc;
            } else {
                if (commandDesc instanceof ISubCommanderDescriptor) {
                    allCommands = (ISubCommanderDescriptor) commandDesc;
                    elementName = StringUtils.substringAfter(elementName, COMMAND_NAME_SEPARATOR);
                } else {
                    throw new SAXException(new CollabClientInvalidInputException(commandDesc.getFullName() + " does not have any sub-commands"));
                }
            }
        }

        return command;
    }

    /**
     * Inverse of resolveCommandElement: prepends ancestor names with underscores but stops before
     * the root, whose name is never included; a command directly under the root yields just its
     * own name.
     */
    private static String toCommandElementName(ICommandDescriptor command) {
        final StringBuilder commandElementName = new StringBuilder(command.getName());

        command = command.getParent();
        while (command.getParent() != null) {
            commandElementName.insert(0, COMMAND_NAME_SEPARATOR);
            commandElementName.insert(0, command.getName());
            command = command.getParent();
        }

        return commandElementName.toString();
    }

    @Override
    public void startElement(String uri, String localName, String elementName, Attributes attributes) throws SAXException {
        switch (parseState) {
            case BATCH_COMMANDS:
                // Elements before the root element are skipped without error.
                if (BATCH_COMMANDS_XML.equals(elementName)) {
                    parseState = ParseState.GLOBAL_OPTIONS_OR_COMMANDS;
                }
                break;

            case GLOBAL_OPTIONS_OR_COMMANDS:
                // global-options is recognized only as the first child; later it is looked up as a
                // command name.
                if (GLOBAL_OPTIONS_XML.equals(elementName)) {
                    parseState = ParseState.GLOBAL_OPTIONS;
                    optionsBuffer = new HashMap<ValidateBeanProperty, Object>();
                    break;
                }
                // Fall through if GLOBAL_OPTIONS element not found

            case COMMANDS:
                // Any other child is a command element, resolved on open so an unknown command
                // fails at once.
                command = resolveCommandElement(elementName, main);
                optionsBuffer = new HashMap<ValidateBeanProperty, Object>();
                parseState = ParseState.COMMAND;
                break;

            case GLOBAL_OPTIONS:
            case COMMAND:
                // Each option element gets a fresh text buffer, which endElement consumes and
                // clears.
                this.characterBuffer = new StringBuilder();
                break;
        }
    }

    private StringBuilder characterBuffer;

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // Text outside option elements is dropped because the buffer is null there.
        if (characterBuffer != null) {
            characterBuffer.append(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        // An option element's close buffers its text; the close of global-options or of the
        // command element applies every buffered value at once.
        switch (parseState) {
            case GLOBAL_OPTIONS_OR_COMMANDS:
            case COMMANDS:
                if (BATCH_COMMANDS_XML.equals(name)) {
                    parseState = ParseState.DONE;
                }
                break;

            case GLOBAL_OPTIONS:
                if (GLOBAL_OPTIONS_XML.equals(name)) {
                    try {
                        // Buffered strings are converted here, so a bad value is reported only
                        // when global-options closes.
                        for (Map.Entry<ValidateBeanProperty, Object> entry : optionsBuffer.entrySet()) {
                            ValidateBeanUtils.set(entry.getKey(), entry.getValue(), options);
                        }
                    } catch (ValidateBeanConversionException e) {
                        throw new SAXException(new CollabClientInvalidInputException("Invalid Global Option: " + e.getMessage()));
                    }
                    optionsBuffer = null;
                    parseState = ParseState.COMMANDS;
                } else {
                    bufferOptionValue(GlobalOptions.class, name, characterBuffer.toString());
                    characterBuffer = null;
                }
                break;

            case COMMAND:
                // The command's own closing tag, as opposed to one of its option elements, is
                // recognized by rebuilding its name from the descriptor.
                if (toCommandElementName(command).equals(name)) {
                    Command commandObject;
                    try {
                        // Created reflectively, so the command class needs an accessible
                        // no-argument constructor; failures here surface as RuntimeException, not
                        // as invalid input.
                        commandObject = (Command) command.getCommand().newInstance();
                    } catch (InstantiationException e) {
                        throw new RuntimeException("Could not instantiate command", e);
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException("Could not instantiate command", e);
                    }
                    try {
                        for (Map.Entry<ValidateBeanProperty, Object> entry : optionsBuffer.entrySet()) {
                            ValidateBeanUtils.set(entry.getKey(), entry.getValue(), commandObject);
                        }
                    } catch (ValidateBeanConversionException e) {
                        throw new SAXException(new CollabClientInvalidInputException("Invalid " + name + " option or argument: " + e.getMessage()));
                    }
                    try {
                        // Validation runs after every option is set, so checks spanning several
                        // options see the full set.
                        commandObject.validate();
                    } catch (ValidateBean.ValidationException e) {
                        throw new SAXException(new CollabClientInvalidInputException("Command '" + command.getFullName() + "' is invalid: " + e.getMessage(), e));
                    }
                    // Only commands passing validation are kept; state returns to COMMANDS for the
                    // next sibling.
                    commands.add(new Pair<ISimpleCommandDescriptor, Command>(command, commandObject));
                    command = null;
                    commandObject = null;
                    optionsBuffer = null;
                    parseState = ParseState.COMMANDS;
                } else {
                    bufferOptionValue(command.getCommand(), name, characterBuffer.toString());
                    characterBuffer = null;
                }
                break;
        }
    }

    /**
     * Converts one option element's text into a buffered value for the property of that name on
     * beanType. Boolean properties treat empty text as true, so an empty <verbose/> sets "true".
     * Array properties accumulate: two elements with texts a and b give {a, b}; any other property
     * given twice throws.
     */
    private void bufferOptionValue(Class<? extends ValidateBean> beanType, String name, String xmlValue) throws SAXException {
        final boolean isGlobalOptions = beanType.equals(GlobalOptions.class);
        final ValidateBeanProperty prop = ValidateBeanUtils.getValidateBeanProperty(name, beanType);
        if (prop == null) {
            throw new SAXException(new CollabClientInvalidInputException((isGlobalOptions ? "No Global Option" : "Command '" + toCommandElementName(command) + "' does not have an option") + " named '" + name + "'"));
        }

        final String beanValue;
        if (Boolean.class.equals(prop.beanProp.getPropertyType())) {
            beanValue = StringUtils.defaultIfEmpty(xmlValue, Boolean.TRUE.toString());
        } else {
            beanValue = xmlValue;
        }

        final Object existingValue = optionsBuffer.get(prop);
        // ArrayUtils.add creates a new array when existingValue is null, so the first value starts
        // a one-element array.
        if (prop.beanProp.getPropertyType().isArray()) {
            optionsBuffer.put(prop, ArrayUtils.add((Object[]) existingValue, beanValue));
        } else if (existingValue == null) {
            optionsBuffer.put(prop, beanValue);
        } else {
            throw new SAXException(new CollabClientInvalidInputException((isGlobalOptions ? "Global Option" : "Command '" + toCommandElementName(command) + "' option") + " can only have 1 value"));
        }
    }

    /**
     * Writes the root type holding an optional global-options element and then any number of
     * command elements, the global-options type, one type per documented concrete command, and the
     * review-ref, defect-ref and boolean simple types that option elements refer to.
     */
    public static void printFullSchema(ISubCommanderDescriptor main, OutputStream stream) throws IOException {
        final XmlSchemaWriter writer = new XmlSchemaWriter(stream);
        writer.printDocumentStart();

        writer.printSchemaStart("XML accepted by 'ccollab admin batch'");

        writer.printSchemaElementWhole(BATCH_COMMANDS_XML, BATCH_COMMANDS_XML + SCHEMA_TYPE_SUFFIX, "Group of commands and global options");

        writer.printComplexTypeStart(BATCH_COMMANDS_XML + SCHEMA_TYPE_SUFFIX, "List of commands to run with the same connection.  Commands are run in order found in XML.  May also contain at most one " + GLOBAL_OPTIONS_XML + " element with options applied to all commands");
        writer.printSequenceStart();

        writer.printSchemaElementWhole(GLOBAL_OPTIONS_XML, GLOBAL_OPTIONS_XML + SCHEMA_TYPE_SUFFIX, 0, 1, "Options applied to all commands");

        writer.printChoiceStart(0, XmlSchemaWriter.MAX_OCCURS_UNBOUNDED);
        // Depth-first stack walk; an undocumented node is skipped with its whole subtree, and
        // siblings come out in reverse of getCommands order because they are pushed then popped.
        final Stack<ICommandDescriptor> traversalStack = new Stack<ICommandDescriptor>();
        traversalStack.push(main);
        while (!traversalStack.isEmpty()) {
            final ICommandDescriptor command = traversalStack.pop();
            if (command.isUndocumented()) {
                continue;
            } else if (command instanceof ISubCommanderDescriptor) {
                for (ICommandDescriptor subCommand : ((ISubCommanderDescriptor) command).getCommands()) {
                    traversalStack.push(subCommand);
                }
            } else {
                writer.printSchemaElementWhole(toCommandElementName(command), toCommandElementName(command) + SCHEMA_TYPE_SUFFIX, command.getOneLineDescription());
            }
        }
        writer.printChoiceEnd();

        writer.printSequenceEnd();
        writer.printComplexTypeEnd();

        writer.printComplexTypeStart(GLOBAL_OPTIONS_XML + SCHEMA_TYPE_SUFFIX, "Options applied to all commands");
        writer.printSequenceStart();
        // Global options are grouped by SCM system; the group with a null SCM key gets no heading
        // comment.
        for (Map.Entry<IScmSystem, SortedSet<ValidateBeanProperty>> scmSpecificGlobalOptions : ValidateBeanUtils.getValidateBeanPropertiesByScm(GlobalOptions.class).entrySet()) {
            final IScmSystem scmSystem = scmSpecificGlobalOptions.getKey();
            if (scmSystem != null) {
                writer.printCommentWhole(scmSystem.getName() + "-specific Options");
            }

            for (final ValidateBeanProperty globalOption : scmSpecificGlobalOptions.getValue()) {
                printOptionSchemaElement(globalOption, writer);
            }
        }
        writer.printSequenceEnd();
        writer.printComplexTypeEnd();

        // Second walk over the same tree emits one complex type per concrete command, matching the
        // element types named in the first walk.
        traversalStack.clear();
        traversalStack.push(main);
        while (!traversalStack.isEmpty()) {
            final ICommandDescriptor command = traversalStack.pop();
            if (command.isUndocumented()) {
                continue;
            } else if (command instanceof ISubCommanderDescriptor) {
                for (ICommandDescriptor subCommand : ((ISubCommanderDescriptor) command).getCommands()) {
                    traversalStack.push(subCommand);
                }
            } else {
                writer.printComplexTypeStart(toCommandElementName(command) + SCHEMA_TYPE_SUFFIX, command.getLongDescription(null));
                writer.printSequenceStart();

                for (ValidateBeanProperty commandOption : ValidateBeanUtils.getValidateBeanProperties(((ISimpleCommandDescriptor) command).getCommand())) {
                    printOptionSchemaElement(commandOption, writer);
                }

                writer.printSequenceEnd();
                writer.printComplexTypeEnd();
            }
        }

        writer.printSimpleTypeStart(SCHEMA_REVIEW_REF_TYPE, "Must be either an integer review-id, 'new', 'ask', or 'last' - note some commands may not allow 'new'");
        writer.printRestrictionStart("xsd:string");
        writer.printPatternWhole("\\d+", "Existing Review id");
        writer.printPatternWhole("new", "Create a new Review");
        writer.printPatternWhole("last", "The last review accessed with this client");
        writer.printPatternWhole("ask", "Interactively prompt for a review");
        writer.printRestrictionEnd();
        writer.printSimpleTypeEnd();

        writer.printSimpleTypeStart(SCHEMA_DEFECT_REF_TYPE, "Must be either an integer defect-id or 'last'");
        writer.printRestrictionStart("xsd:string");
        writer.printPatternWhole("\\d+", "Existing Defect id");
        writer.printPatternWhole("last", "The last defect accessed with this client");
        writer.printRestrictionEnd();
        writer.printSimpleTypeEnd();

        // Empty text is listed because bufferOptionValue turns it into true.
        writer.printSimpleTypeStart(SCHEMA_BOOLEAN_TYPE, "Boolean value (empty implies true)");
        writer.printRestrictionStart("xsd:string");
        writer.printEnumeration("y", "true");
        writer.printEnumeration("n", "true");
        writer.printEnumeration("yes", "true");
        writer.printEnumeration("no", "true");
        writer.printEnumeration("true", "true");
        writer.printEnumeration("false", "true");
        writer.printEnumeration("on", "true");
        writer.printEnumeration("off", "true");
        writer.printEnumeration("", "true");
        writer.printRestrictionEnd();
        writer.printSimpleTypeEnd();

        writer.printSchemaEnd();
        writer.flush();
    }

    /**
     * Chooses the XSD type from the Java property type, falling back to xsd:string. Required
     * options get minOccurs 1 and array properties are unbounded, matching how bufferOptionValue
     * accumulates repeated values; undocumented options are left out.
     */
    private static void printOptionSchemaElement(ValidateBeanProperty option, XmlSchemaWriter writer) throws IOException {
        if (option.isUndocumented()) {
            return;
        }

        final Class<?> optionType = option.beanProp.getPropertyType();
        final String xsdType;
        if (URL.class.equals(optionType) || URI.class.equals(optionType)) {
            xsdType = "xsd:anyURI";
        } else if (IReviewRef.class.equals(optionType)) {
            xsdType = SCHEMA_REVIEW_REF_TYPE;
        } else if (IDefectRef.class.equals(optionType)) {
            xsdType = SCHEMA_DEFECT_REF_TYPE;
        } else if (Boolean.class.equals(optionType)) {
            xsdType = SCHEMA_BOOLEAN_TYPE;
        } else {
            xsdType = "xsd:string";
        }

        writer.printSchemaElementWhole(option.name, xsdType, option.isRequired() ? 1 : 0, option.beanProp.getPropertyType().isArray() ? XmlSchemaWriter.MAX_OCCURS_UNBOUNDED : 1, option.description);
    }
}
