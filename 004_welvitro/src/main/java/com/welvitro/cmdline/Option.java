package com.welvitro.cmdline;

/**
 * One option of a {@link CommandLineParser}: given as "--name" (or "-name"), followed by a value
 * when it takes one ("--name value" or "--name=value").
 */
public class Option {
  private final String name;
  private final boolean takesValue;
  private final String description;
  private boolean present;
  private String value;

  public Option(String name, boolean takesValue, String description) {
    this.name = name;
    this.takesValue = takesValue;
    this.description = description;
  }

  public String getName() {
    return name;
  }

  public boolean takesValue() {
    return takesValue;
  }

  public String getDescription() {
    return description;
  }

  /** True once the option was found on the parsed command line. */
  public boolean isPresent() {
    return present;
  }

  /** The value given with the option, or null. */
  public String getValue() {
    return value;
  }

  void set(String value) {
    this.present = true;
    this.value = value;
  }
}
