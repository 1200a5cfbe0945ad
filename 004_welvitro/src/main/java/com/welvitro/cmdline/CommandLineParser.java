package com.welvitro.cmdline;

import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Splits a command line into the given options and the positional arguments.
 */
public class CommandLineParser {
  private final Collection<Option> options;
  private String commandLineString = "";
  private String[] arguments = new String[0];

  public CommandLineParser(Collection<Option> options) {
    this.options = options;
  }

  /**
   * The values of the public Option fields of the object.
   */
  public static List<Option> getOptionsFromFields(Object holder) {
    List<Option> result = new ArrayList<Option>();
    for (Field field : holder.getClass().getFields()) {
      if (Option.class.isAssignableFrom(field.getType()) && !Modifier.isStatic(field.getModifiers())) {
        try {
          result.add((Option) field.get(holder));
        } catch (IllegalAccessException e) {
          throw new IllegalStateException(e);
        }
      }
    }
    return result;
  }

  /** The synopsis shown first in the usage text. */
  public void setCommandLineString(String commandLineString) {
    this.commandLineString = commandLineString;
  }

  /**
   * Reads the options and arguments. Everything after "--" is an argument.
   *
   * @throws CommandLineException for an unknown option or a missing option value
   */
  public void parse(String[] args) throws CommandLineException {
    List<String> positional = new ArrayList<String>();
    for (int i = 0; i < args.length; i++) {
      String arg = args[i];
      if (arg.equals("--")) {
        for (i++; i < args.length; i++)
          positional.add(args[i]);
        break;
      }
      if (!arg.startsWith("-") || arg.length() == 1) {
        positional.add(arg);
        continue;
      }
      String name = arg.startsWith("--") ? arg.substring(2) : arg.substring(1);
      String value = null;
      int eq = name.indexOf('=');
      if (eq >= 0) {
        value = name.substring(eq + 1);
        name = name.substring(0, eq);
      }
      Option option = find(name);
      if (option == null)
        throw new CommandLineException("Unknown option: " + arg);
      if (option.takesValue()) {
        if (value == null) {
          if (i + 1 >= args.length)
            throw new CommandLineException("Option " + arg + " requires a value");
          value = args[++i];
        }
      } else if (value != null) {
        throw new CommandLineException("Option --" + name + " takes no value");
      }
      option.set(value);
    }
    arguments = positional.toArray(new String[positional.size()]);
  }

  private Option find(String name) {
    for (Option option : options) {
      if (option.getName().equalsIgnoreCase(name))
        return option;
    }
    return null;
  }

  /** The positional arguments of the last parse. */
  public String[] getArguments() {
    return arguments;
  }

  /**
   * Prints the error, if any, then the synopsis and the options.
   */
  public void printUsage(PrintStream out, CommandLineException error) {
    if (error != null)
      out.println("Error: " + error.getMessage());
    out.println("Usage: " + commandLineString);
    out.println("Options:");
    for (Option option : options) {
      out.println("  --" + option.getName() + (option.takesValue() ? " <value>" : "") + "\t" + option.getDescription());
    }
  }
}
