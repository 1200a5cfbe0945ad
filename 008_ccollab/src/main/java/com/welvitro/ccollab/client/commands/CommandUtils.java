/*
 * Registers converters with the commons-beanutils ConvertUtils registry so that command properties
 * typed as argument-reference interfaces, or arrays of them, can be filled from text. It also
 * builds a list of options and positional arguments for each command class. getOptions takes the
 * bean properties that getValidatableBeanProperties yields for a command class and sorts each one
 * by whether its setter carries Command.Argument. It then checks and orders the arguments and
 * caches the combined list in a static map keyed by command class. The converters are registered
 * in the static initializer, so they exist only once CommandUtils has been initialized, for
 * example by the first getOptions call.
 */
package com.welvitro.ccollab.client.commands;

import com.welvitro.beans.GenericArrayConverter;
import com.welvitro.beans.StringValueConverter;
import com.welvitro.beans.ValidateBeanUtils;
import com.welvitro.ccollab.client.commands.argrefs.BatchCommandsRefByXml;
import com.welvitro.ccollab.client.commands.argrefs.ChangelistRefById;
import com.welvitro.ccollab.client.commands.argrefs.CustomFieldRefBySpec;
import com.welvitro.ccollab.client.commands.argrefs.DefectRefBySpec;
import com.welvitro.ccollab.client.commands.argrefs.FileListRefBySpec;
import com.welvitro.ccollab.client.commands.argrefs.FileSpecLocalCheckoutRef;
import com.welvitro.ccollab.client.commands.argrefs.GroupRefByGuid;
import com.welvitro.ccollab.client.commands.argrefs.IBatchCommandsRef;
import com.welvitro.ccollab.client.commands.argrefs.IChangelistRef;
import com.welvitro.ccollab.client.commands.argrefs.ICustomFieldRef;
import com.welvitro.ccollab.client.commands.argrefs.IDefectRef;
import com.welvitro.ccollab.client.commands.argrefs.IFileListRef;
import com.welvitro.ccollab.client.commands.argrefs.IGroupRef;
import com.welvitro.ccollab.client.commands.argrefs.IInputStreamRef;
import com.welvitro.ccollab.client.commands.argrefs.ILocalCheckoutsRef;
import com.welvitro.ccollab.client.commands.argrefs.IOutputStreamRef;
import com.welvitro.ccollab.client.commands.argrefs.IReviewAccessRef;
import com.welvitro.ccollab.client.commands.argrefs.IReviewRef;
import com.welvitro.ccollab.client.commands.argrefs.IReviewTemplateRef;
import com.welvitro.ccollab.client.commands.argrefs.IRoleRef;
import com.welvitro.ccollab.client.commands.argrefs.IUserRef;
import com.welvitro.ccollab.client.commands.argrefs.InputStreamRefBySpec;
import com.welvitro.ccollab.client.commands.argrefs.OutputStreamRefByText;
import com.welvitro.ccollab.client.commands.argrefs.ReviewAccessRefBySpec;
import com.welvitro.ccollab.client.commands.argrefs.ReviewRefBySpec;
import com.welvitro.ccollab.client.commands.argrefs.ReviewTemplateRefByName;
import com.welvitro.ccollab.client.commands.argrefs.RoleRefBySystemName;
import com.welvitro.ccollab.client.commands.argrefs.UserRefByLogin;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.beanutils.ConversionException;
import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.beanutils.PropertyUtils;

/**
 * Registers string converters for command argument references and collects the options and
 * arguments of command classes.
 */
public final class CommandUtils extends ValidateBeanUtils
{
	/**
	 * Common base for options and arguments, so that getOptions can return both in one list typed
	 * by the command class.
	 */
	public static class CommandPart<C extends Command> extends ValidateBeanProperty<C>
	{
		protected CommandPart(PropertyDescriptor writableBeanProp, Class<? extends C> commandType)
		{
			// The raw Class cast lets a wildcard command subtype reach the superclass constructor;
			// the cast is unchecked, so the generic parameter is not verified at runtime.
			super(writableBeanProp, (Class) commandType);
		}
	}

	/**
	 * A command property whose setter lacks Command.Argument; getOptions places these ahead of the
	 * arguments in its result.
	 */
	public static class Option<C extends Command> extends CommandPart<C>
	{
		protected Option(PropertyDescriptor writableBeanProp, Class<? extends C> commandType)
		{
			super(writableBeanProp, commandType);
		}
	}

	/**
	 * A command property whose setter carries Command.Argument. The constructor is private, so
	 * these are built only by CommandUtils, inside getOptions, where the type and ordering checks
	 * apply.
	 */
	public static class Argument<C extends Command> extends CommandPart<C>
	{
		private Argument(PropertyDescriptor beanProp, Class<? extends C> commandType)
		{
			super(beanProp, commandType);
		}
	}

	protected CommandUtils()
	{
	}


	/**
	 * Maps each command class to the list getOptions built for it; the value type is a wildcard
	 * list, so getOptions casts on read. Entries are never removed, and every caller gets the same
	 * list instance, so changing a returned list changes what later callers see.
	 */
	private static final Map<Class<? extends Command>, List<?>> CACHE = new HashMap<Class<? extends Command>, List<?>>();

	//
	//  register value converters
	//
	static
	{

		// Converter for type IReviewRef to/from string
		ConvertUtils.register(new StringValueConverter()
		{
			@SuppressWarnings("unchecked")
			@Override
			public Object convert(String value)
			{
				// Conversion is a plain construction from the string, so any parsing or checking
				// of the text is left to ReviewRefBySpec, not this converter.
				return new ReviewRefBySpec(value);
			}
		}, IReviewRef.class);
		// Each interface type gets a converter that wraps the string in one concrete reference
		// class, and its array type gets the shared GenericArrayConverter; registering a class
		// again in ConvertUtils replaces its earlier converter.
		ConvertUtils.register(GenericArrayConverter.INSTANCE, IReviewRef[].class);

		// Converter for type IChangelistRef to/from string
		ConvertUtils.register(new StringValueConverter()
		{
			@SuppressWarnings("unchecked")
			@Override
			public Object convert(String value)
			{
				return new ChangelistRefById(value);
			}
		}, IChangelistRef.class);
		ConvertUtils.register(GenericArrayConverter.INSTANCE, IChangelistRef[].class);

		// Converter for type IOutputStreamRef to/from string
		ConvertUtils.register(new StringValueConverter()
		{
			@SuppressWarnings("unchecked")
			@Override
			public Object convert(String value)
			{
				return new OutputStreamRefByText(value);
			}
		}, IOutputStreamRef.class);
		ConvertUtils.register(GenericArrayConverter.INSTANCE, IOutputStreamRef[].class);

    // Converter for type LocalCheckoutsRef to/from string
    ConvertUtils.register(new StringValueConverter()
    {
      @SuppressWarnings("unchecked")
      @Override
      public Object convert(String value)
      {
        return new FileSpecLocalCheckoutRef(value);
      }
    }, ILocalCheckoutsRef.class);
    ConvertUtils.register(GenericArrayConverter.INSTANCE, ILocalCheckoutsRef[].class);

    // Converter for type FileListRef to/from string
    ConvertUtils.register(new StringValueConverter()
    {
      @SuppressWarnings("unchecked")
      @Override
      public Object convert(String value)
      {
        return new FileListRefBySpec(value);
      }
    }, IFileListRef.class);
    ConvertUtils.register(GenericArrayConverter.INSTANCE, IFileListRef[].class);

		// Converter for type ReviewTemplateRef to/from string
		ConvertUtils.register(new StringValueConverter()
		{
			@SuppressWarnings("unchecked")
			@Override
			public Object convert(String value)
			{
				return new ReviewTemplateRefByName(value);
			}
		}, IReviewTemplateRef.class);
		ConvertUtils.register(GenericArrayConverter.INSTANCE, IReviewTemplateRef[].class);

		// Converter for type UserRef to/from string
		ConvertUtils.register(new StringValueConverter()
		{
			@SuppressWarnings("unchecked")
			@Override
			public Object convert(String value) throws ConversionException
			{
				return new UserRefByLogin(value);
			}
		}, IUserRef.class);
		ConvertUtils.register(GenericArrayConverter.INSTANCE, IUserRef[].class);

		// Converter for type IGroupRef to/from string
		ConvertUtils.register(new StringValueConverter()
		{
			@SuppressWarnings("unchecked")
			@Override
			public Object convert(String value) throws ConversionException
			{
				return new GroupRefByGuid(value);
			}
		}, IGroupRef.class);
		ConvertUtils.register(GenericArrayConverter.INSTANCE, IGroupRef[].class);

		// Converter for type IReviewAccessRef to/from string
		ConvertUtils.register(new StringValueConverter()
		{
			@SuppressWarnings("unchecked")
			@Override
			public Object convert(String value) throws ConversionException
			{
				return new ReviewAccessRefBySpec(value);
			}
		}, IReviewAccessRef.class);
		ConvertUtils.register(GenericArrayConverter.INSTANCE, IReviewAccessRef[].class);

		// Converter for type IRoleRef to/from string
		ConvertUtils.register(new StringValueConverter()
		{
			@SuppressWarnings("unchecked")
			@Override
			public Object convert(String value) throws ConversionException
			{
				return new RoleRefBySystemName(value);
			}
		}, IRoleRef.class);
		ConvertUtils.register(GenericArrayConverter.INSTANCE, IRoleRef[].class);

		// Converter for type ICustomFieldRef to/from string
		ConvertUtils.register(new StringValueConverter()
		{
			@SuppressWarnings("unchecked")
			@Override
			public Object convert(String value) throws ConversionException
			{
				// Unlike the others, this converter goes through a static factory rather than a
				// constructor, so CustomFieldRefBySpec.create decides which object is returned.
				return CustomFieldRefBySpec.create(value);
			}
		}, ICustomFieldRef.class);
		ConvertUtils.register(GenericArrayConverter.INSTANCE, ICustomFieldRef[].class);

		// Converter for type IDefectRef to/from string
		ConvertUtils.register(new StringValueConverter()
		{
			@SuppressWarnings("unchecked")
			@Override
			public Object convert(String value) throws ConversionException
			{
				return new DefectRefBySpec(value);
			}
		}, IDefectRef.class);
		ConvertUtils.register(GenericArrayConverter.INSTANCE, IDefectRef[].class);

		// Converter for type InputStreamRef
		ConvertUtils.register(new StringValueConverter()
		{
			@SuppressWarnings("unchecked")
			@Override
			public Object convert(String value) throws ConversionException
			{
				return new InputStreamRefBySpec(value);
			}
		}, IInputStreamRef.class);
		ConvertUtils.register(GenericArrayConverter.INSTANCE, IInputStreamRef[].class);

		// Converter for type BatchCommandsRef
		ConvertUtils.register(new StringValueConverter()
		{
			@SuppressWarnings("unchecked")
			@Override
			public Object convert(String value) throws ConversionException
			{
				return new BatchCommandsRefByXml(value);
			}
		}, IBatchCommandsRef.class);
		ConvertUtils.register(GenericArrayConverter.INSTANCE, IBatchCommandsRef[].class);

	}


	/**
	 * Returns the options of commandType followed by its arguments, building the list on the first
	 * call for that class and returning the cached list afterwards. Options keep the order in
	 * which the properties were yielded; arguments are sorted with Collections.sort, using the
	 * property class's own comparison. With no arguments, the result is just the options.
	 */
	public static <C extends Command> List<CommandPart<C>> getOptions(Class<? extends C> commandType)
	{
		@SuppressWarnings("unchecked")
		List<CommandPart<C>> allOptions = (List<CommandPart<C>>) CACHE.get(commandType);
		if (allOptions == null)
		{
			// The list capacities use the descriptor count as an upper bound, since each
			// validatable property lands in exactly one of the two lists.
			PropertyDescriptor[] beanProps = PropertyUtils.getPropertyDescriptors(commandType);
			List<Option<C>> options = new ArrayList<Option<C>>(beanProps.length);
			List<Argument<C>> arguments = new ArrayList<Argument<C>>(beanProps.length);
			for (PropertyDescriptor writableBeanProp : getValidatableBeanProperties(commandType, beanProps))
			{
				// getWriteMethod is used without a null check, so this relies on every yielded
				// property having a setter.
				Method setter = writableBeanProp.getWriteMethod();
				// The annotation is read from the setter, not the getter or the field, so
				// Command.Argument must sit on the setter for a property to become positional.
				if (setter.isAnnotationPresent(Command.Argument.class))
				{
					arguments.add(new Argument<C>(writableBeanProp, commandType));
				}
				else
				{
					options.add(new Option<C>(writableBeanProp, commandType));
				}
			}
			// Check all arguments for type
			for (Argument<C> argument : arguments)
			{
				// Only the wrapper class Boolean matches here, since primitive boolean is a
				// different Class; the check runs before the ordering checks, so even a lone
				// Boolean argument throws.
				if (Boolean.class == argument.beanProp.getPropertyType())
				{
					throw new RuntimeException("Command @Arguments must not be of type Boolean");
				}
			}
			// If we have more than one... sort by order and check that all are specified
			if (arguments.size() > 1)
			{
				// Collects the order values seen so far to catch duplicates; with zero or one
				// argument this block is skipped, so a single argument needs no ordering. Example:
				// orders 1 and 1 make the second argument throw.
				Set<Integer> allOrderings = new HashSet<Integer>();
				for (Argument<C> argument : arguments)
				{
					// A null order is reported as a missing @Ordering, and checking stops at the
					// first such argument.
					if (argument.order == null)
					{
						throw new RuntimeException("Command " +
								commandType.getSimpleName() + " with more than 1 argument must specify @Ordering for each of it's arguments");
					}
					if (allOrderings.contains(argument.order))
					{
						throw new RuntimeException("Command " +
								commandType.getSimpleName() + " argument " + argument.token + " must have a unique @Ordering");
					}
					allOrderings.add(argument.order);
				}
				// Sorting runs only after every argument has passed the null and uniqueness
				// checks.
				Collections.sort(arguments);
			}
			// Put them all together
			allOptions = new ArrayList<CommandPart<C>>(options.size() + arguments.size());
			// Options go first and arguments last, with the arguments in sorted order.
			allOptions.addAll(options);
			allOptions.addAll(arguments);
			// The list is cached only after all checks pass, so a command class that throws is
			// rebuilt, and throws again, on each later call.
			CACHE.put(commandType, allOptions);
		}
		return allOptions;
	}

}
