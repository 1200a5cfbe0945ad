/*
 * Sets up, once when the class loads, commons-beanutils converters that turn command-line strings
 * into argument reference objects, their arrays, an enum and dates. It then builds, lazily and
 * once per command class, the list of options and positional arguments found through the
 * annotations on bean setters, and keeps that list in a shared map. getOptions reads that map
 * first and fills it on a miss. hasJsonForm walks a command's class chain by reflection to decide
 * between the JSON form and the legacy API.
 */
package com.welvitro.ccollab.client.commands;

import com.welvitro.beans.EnumConverter;
import com.welvitro.beans.GenericArrayConverter;
import com.welvitro.beans.StringValueConverter;
import com.welvitro.beans.ValidateBeanUtils;
import com.welvitro.ccollab.client.commands.argrefs.BatchCommandsRefByXml;
import com.welvitro.ccollab.client.commands.argrefs.ChangelistRefById;
import com.welvitro.ccollab.client.commands.argrefs.CommentRefById;
import com.welvitro.ccollab.client.commands.argrefs.CustomFieldRefBySpec;
import com.welvitro.ccollab.client.commands.argrefs.DefectRefBySpec;
import com.welvitro.ccollab.client.commands.argrefs.DisplayChangelistsAsRefByName;
import com.welvitro.ccollab.client.commands.argrefs.FileListRefBySpec;
import com.welvitro.ccollab.client.commands.argrefs.FileSpecLocalCheckoutRef;
import com.welvitro.ccollab.client.commands.argrefs.GroupRefByGuid;
import com.welvitro.ccollab.client.commands.argrefs.IBatchCommandsRef;
import com.welvitro.ccollab.client.commands.argrefs.IChangelistRef;
import com.welvitro.ccollab.client.commands.argrefs.ICommentRef;
import com.welvitro.ccollab.client.commands.argrefs.ICustomFieldRef;
import com.welvitro.ccollab.client.commands.argrefs.IDefectRef;
import com.welvitro.ccollab.client.commands.argrefs.IDisplayChangelistsAsRef;
import com.welvitro.ccollab.client.commands.argrefs.IFileListRef;
import com.welvitro.ccollab.client.commands.argrefs.IGroupRef;
import com.welvitro.ccollab.client.commands.argrefs.IInputStreamRef;
import com.welvitro.ccollab.client.commands.argrefs.ILocalCheckoutsRef;
import com.welvitro.ccollab.client.commands.argrefs.IOutputStreamRef;
import com.welvitro.ccollab.client.commands.argrefs.IParticipantRef;
import com.welvitro.ccollab.client.commands.argrefs.IReviewAccessRef;
import com.welvitro.ccollab.client.commands.argrefs.IReviewPoolParticipantRef;
import com.welvitro.ccollab.client.commands.argrefs.IReviewRef;
import com.welvitro.ccollab.client.commands.argrefs.IReviewTemplateRef;
import com.welvitro.ccollab.client.commands.argrefs.IRoleRef;
import com.welvitro.ccollab.client.commands.argrefs.IUserRef;
import com.welvitro.ccollab.client.commands.argrefs.InputStreamRefBySpec;
import com.welvitro.ccollab.client.commands.argrefs.OutputStreamRefByText;
import com.welvitro.ccollab.client.commands.argrefs.ParticipantRefBySpec;
import com.welvitro.ccollab.client.commands.argrefs.ReviewAccessRefBySpec;
import com.welvitro.ccollab.client.commands.argrefs.ReviewPoolParticipantRefBySpec;
import com.welvitro.ccollab.client.commands.argrefs.ReviewRefBySpec;
import com.welvitro.ccollab.client.commands.argrefs.ReviewTemplateRefByName;
import com.welvitro.ccollab.client.commands.argrefs.RoleRefBySystemName;
import com.welvitro.ccollab.client.commands.argrefs.UserRefByLogin;
import com.welvitro.ccollab.client.commands.admin.review.AbstractReviewCommand;
import com.welvitro.ccollab.client.commands.triggers.AbstractTriggerCommand;
import com.welvitro.ccollab.datamodel.client.ActivityType;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.welvitro.collaborator.json.interfaces.subscription.HasNewTemplateName;
import com.welvitro.collaborator.json.interfaces.subscription.HasTemplateName;

import org.apache.commons.beanutils.ConversionException;
import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.beanutils.converters.DateConverter;

/**
 * This class provides static utility methods for handling the argument and option annotations on
 * Command implementations.
 */
public final class CommandUtils extends ValidateBeanUtils
{
    protected CommandUtils()
    {
        /* There should be no instance of this class */
        super();
    }

    /**
     * Shared base type so that options and arguments can be returned together in one list.
     */
    public static class CommandPart<C extends Command> extends ValidateBeanProperty<C>
    {
        protected CommandPart(PropertyDescriptor writableBeanProp, Class<? extends C> commandType)
        {
            super(writableBeanProp, commandType);
        }
    }

    public static class Option<C extends Command> extends CommandPart<C>
    {
        protected Option(PropertyDescriptor writableBeanProp, Class<? extends C> commandType)
        {
            super(writableBeanProp, commandType);
        }
    }

    public static class Argument<C extends Command> extends CommandPart<C>
    {
        private Argument(PropertyDescriptor beanProp, Class<? extends C> commandType)
        {
            super(beanProp, commandType);
        }

    }

    @SuppressWarnings("unchecked")
    public static <C extends Command> List<CommandPart<C>> getOptions(Class<? extends C> commandType)
    {
        // The cast is unchecked because the map holds List<?>, but this method is the only place
        // that stores into it, and it always stores a List<CommandPart<C>> for that class.
        List<CommandPart<C>> allOptions = (List<CommandPart<C>>)CACHE.get(commandType);
        if (allOptions == null)
        {
            PropertyDescriptor[] beanProps = PropertyUtils.getPropertyDescriptors(commandType);

            // Both lists are sized for the worst case, where every bean property lands in one of
            // them.
            List<Option<C>> options = new ArrayList<Option<C>>(beanProps.length);
            List<Argument<C>> arguments = new ArrayList<Argument<C>>(beanProps.length);
            for (PropertyDescriptor writableBeanProp : getValidatableBeanProperties(commandType, beanProps))
            {
                // The setter, not the field or getter, is where the @Command.Argument annotation
                // is looked for.
                Method setter = writableBeanProp.getWriteMethod();

                if (setter.isAnnotationPresent(Command.Argument.class))
                {
                    arguments.add(new Argument<C>(writableBeanProp, commandType));
                }
                else
                {
                    options.add(new Option<C>(writableBeanProp, commandType));
                }
            }

            for (Argument<C> argument : arguments)
            {
                // The test matches only the boxed Boolean class, so a property typed as primitive
                // boolean does not take this branch.
                if (Boolean.class == argument.beanProp.getPropertyType())
                {
                    throw new RuntimeException("Command @Arguments must not be of type Boolean");
                }
            }

            // With a single argument its position is fixed, so neither @Ordering nor sorting is
            // needed.
            if (arguments.size() > 1)
            {
                Set<Integer> allOrderings = new HashSet<Integer>();
                for (Argument<C> argument : arguments)
                {
                    // A missing @Ordering fails before the duplicate test, so the set never holds
                    // a null.
                    if (argument.order == null)
                    {
                        throw new RuntimeException("Command " + commandType.getSimpleName() +
                                        " with more than 1 argument must specify @Ordering for each of it's arguments");
                    }
                    else if (allOrderings.contains(argument.order))
                    {
                        throw new RuntimeException("Command " + commandType.getSimpleName() + " argument " + argument.token +
                                        " must have a unique @Ordering");
                    }

                    allOrderings.add(argument.order);
                }

                // Sorts by Argument's natural ordering as ValidateBeanProperty defines it; this
                // sets the positional order used for the arguments.
                Collections.sort(arguments);
            }

            // Options go before arguments, and the positional arguments stay at the end in their
            // sorted order.
            allOptions = new ArrayList<CommandPart<C>>(options.size() + arguments.size());
            allOptions.addAll(options);
            allOptions.addAll(arguments);
            // Each failed check above throws before this line, so a class with invalid annotations
            // is never cached and fails again on every call.
            CACHE.put(commandType, allOptions);
        }
        return allOptions;
    }


    /**
     * Each reference type is registered twice: once with a converter that builds a single
     * reference from one string, and once for its array type with the shared
     * GenericArrayConverter. This lets a setter that takes either form be filled from command-line
     * text. CACHE is assigned only after this block, in textual order, so this block must not use
     * it.
     */
    static
    {
        ConvertUtils.register(new StringValueConverter(){
            @Override
            public Object convert(String value)
            {
                // The string is handed over unparsed; any parsing or checking of the spec happens
                // inside the reference class, not here.
                return new ReviewRefBySpec(value);
            }
        }, IReviewRef.class);
        ConvertUtils.register(GenericArrayConverter.INSTANCE, IReviewRef[].class);
        
        ConvertUtils.register(new StringValueConverter(){
            @Override
            public Object convert(String value)
            {
                return new ChangelistRefById(value);
            }
        }, IChangelistRef.class);
        ConvertUtils.register(GenericArrayConverter.INSTANCE, IChangelistRef[].class);

        ConvertUtils.register(new StringValueConverter(){
            @Override
            public Object convert(String value)
            {
                return new OutputStreamRefByText(value);
            }
        }, IOutputStreamRef.class);
        ConvertUtils.register(GenericArrayConverter.INSTANCE, IOutputStreamRef[].class);

        ConvertUtils.register(new StringValueConverter(){
            @Override
            public Object convert(String value)
            {
                return new FileSpecLocalCheckoutRef(value);
            }
        }, ILocalCheckoutsRef.class);
        ConvertUtils.register(GenericArrayConverter.INSTANCE, ILocalCheckoutsRef[].class);

        ConvertUtils.register(new StringValueConverter(){
            @Override
            public Object convert(String value)
            {
                return new FileListRefBySpec(value);
            }
        }, IFileListRef.class);
        ConvertUtils.register(GenericArrayConverter.INSTANCE, IFileListRef[].class);

        ConvertUtils.register(new StringValueConverter(){
            @Override
            public Object convert(String value)
            {
                return new ReviewTemplateRefByName(value);
            }}, IReviewTemplateRef.class);
        ConvertUtils.register(GenericArrayConverter.INSTANCE, IReviewTemplateRef[].class);
        
        ConvertUtils.register(new StringValueConverter(){
            @Override
            public Object convert(String value) throws ConversionException
            {
                return new UserRefByLogin(value);
            }}, IUserRef.class);
        ConvertUtils.register(GenericArrayConverter.INSTANCE, IUserRef[].class);

        ConvertUtils.register(new StringValueConverter(){
            @Override
            public Object convert(String value) throws ConversionException
            {
                return new GroupRefByGuid(value);
            }}, IGroupRef.class);
        ConvertUtils.register(GenericArrayConverter.INSTANCE, IGroupRef[].class);

        ConvertUtils.register(new StringValueConverter(){
            @Override
            public Object convert(String value) throws ConversionException
            {
                return new ReviewAccessRefBySpec(value);
            }}, IReviewAccessRef.class);
        ConvertUtils.register(GenericArrayConverter.INSTANCE, IReviewAccessRef[].class);
        
        ConvertUtils.register(new StringValueConverter(){
            @Override
            public Object convert(String value) throws ConversionException
            {
                return new RoleRefBySystemName(value);
            }}, IRoleRef.class);
        ConvertUtils.register(GenericArrayConverter.INSTANCE, IRoleRef[].class);

        ConvertUtils.register(new StringValueConverter(){
            @Override
            public Object convert(String value) throws ConversionException
            {
                // Uses a factory method rather than a constructor, as the participant and
                // pool-participant converters below also do.
                return CustomFieldRefBySpec.create(value);
            }}, ICustomFieldRef.class);
        ConvertUtils.register(GenericArrayConverter.INSTANCE, ICustomFieldRef[].class);

        ConvertUtils.register(new StringValueConverter(){
            @Override
            public Object convert(String value) throws ConversionException
            {
                return new DefectRefBySpec(value);
            }}, IDefectRef.class);
        ConvertUtils.register(GenericArrayConverter.INSTANCE, IDefectRef[].class);

        ConvertUtils.register(new StringValueConverter(){
            @Override
            public Object convert(String value) throws ConversionException
            {
                return new InputStreamRefBySpec(value);
            }}, IInputStreamRef.class);
        ConvertUtils.register(GenericArrayConverter.INSTANCE, IInputStreamRef[].class);

        ConvertUtils.register(new StringValueConverter(){
            @Override
            public Object convert(String value) throws ConversionException
            {
                return new BatchCommandsRefByXml(value);
            }}, IBatchCommandsRef.class);
        ConvertUtils.register(GenericArrayConverter.INSTANCE, IBatchCommandsRef[].class);
        
        ConvertUtils.register(new StringValueConverter(){
            @Override
            public Object convert(String value) throws ConversionException
            {
                return new DisplayChangelistsAsRefByName(value);
            }}, IDisplayChangelistsAsRef.class);
        ConvertUtils.register(GenericArrayConverter.INSTANCE, IDisplayChangelistsAsRef[].class);
        
        // Enum values for ActivityType go through the shared EnumConverter rather than a reference
        // class.
        ConvertUtils.register(EnumConverter.create(ActivityType.class), ActivityType.class);
        ConvertUtils.register(GenericArrayConverter.INSTANCE, ActivityType[].class);
        
        // Comment references are the one case parsed here. "42" becomes CommentRefById(42), while
        // "abc" or "" raises a ConversionException that wraps the NumberFormatException.
        ConvertUtils.register(new StringValueConverter(){
            @Override
            public Object convert(String value) throws ConversionException
            {
                int id;
                try
                {
                    id = Integer.parseInt(value);
                }
                catch (NumberFormatException e)
                {
                    throw new ConversionException("Could not parse comment id as integer", e);
                }

                return new CommentRefById(id);
            }}, ICommentRef.class);
        ConvertUtils.register(GenericArrayConverter.INSTANCE, ICommentRef[].class);
        
        ConvertUtils.register(new StringValueConverter(){
            @Override
            public Object convert(String value) throws ConversionException
            {
                return ParticipantRefBySpec.create(value);
            }}, IParticipantRef.class);
        ConvertUtils.register(GenericArrayConverter.INSTANCE, IParticipantRef[].class);

        ConvertUtils.register(new StringValueConverter(){
            @Override
            public Object convert(String value) throws ConversionException
            {
                return ReviewPoolParticipantRefBySpec.create(value);
            }}, IReviewPoolParticipantRef.class);

        // Dates in the form the options' help names, e.g. a review deadline 2027-01-31.
        DateConverter dateConverter = new DateConverter();
        dateConverter.setPattern("yyyy-MM-dd");
        // Registered for java.util.Date, so every Date-typed command property uses this pattern.
        // With no default value set, a string such as "31/01/2027" makes the converter throw a
        // ConversionException.
        ConvertUtils.register(dateConverter, Date.class);
    }


    /**
     * Keyed by command class and filled only by getOptions; each value is the combined list for
     * that class, with options first and arguments after.
     */
    private static final Map<Class<? extends Command>, List<?>> CACHE = new HashMap<Class<? extends Command>, List<?>>();

    /**
     * Whether the command has a JSON form: a class below the bases whose JSON form only refuses
     * (Command, AbstractReviewCommand, AbstractTriggerCommand) declares executeJson, and it takes
     * the options set. A command without one runs through the legacy API.
     */
    public static boolean hasJsonForm(Command command) {
        // A command whose JSON form cannot carry its options is ruled out before any reflection is
        // done.
        if (!command.jsonFormTakesOptions()) {
            return false;
        }
        // The walk starts at the runtime class and climbs superclasses, stopping at the first of
        // the three bases it meets. getDeclaredMethods sees only the methods a class declares
        // itself, so the climb is needed to find executeJson declared on an intermediate class.
        // Example: a command directly extending AbstractReviewCommand, with no executeJson of its
        // own, checks just its own class and then stops.
        for (Class<?> type = command.getClass(); type != Command.class && type != AbstractReviewCommand.class
                && type != AbstractTriggerCommand.class; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                // Only the name is compared, so any method called executeJson counts, whatever its
                // parameters or visibility.
                if (method.getName().equals("executeJson")) {
                    return true;
                }
            }
        }
        // Also reached when the runtime class is itself one of the three bases, because the loop
        // body never runs.
        return false;
    }

    /**
     * Names the template of a subscription or group request; the reference is a template name.
     */
    public static void setTemplateInRequest(HasTemplateName request, String templateName) {
        // The name is passed on as given, with no lookup or check, so null or empty values reach
        // the request unchanged.
        request.setTemplateName(templateName);
    }

    /**
     * Names the new template of an edit request; the reference is a template name.
     */
    public static void setNewTemplateInRequest(HasNewTemplateName request, String templateName) {
        // Same plain hand-off as setTemplateInRequest, but into the field for the new template
        // name of an edit request.
        request.setNewTemplateName(templateName);
    }
}
