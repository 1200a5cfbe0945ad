/*
 * Holds the metadata that describes one command: its name, a one-line summary, a long description,
 * the recommended SCM systems and an undocumented flag. It also holds a parent link that can be
 * set after construction, and getFullName follows that link to build the space-separated command
 * path. The constructor checks and normalises the summary, and the getters return the stored
 * values.
 */
package com.welvitro.ccollab.client.commands;

import com.welvitro.scm.IScmSystem;

import java.util.Collection;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

/**
 * This is the superclass for the descriptors (ICommandDescriptor or ISubCommanderDescriptor) used
 * for the commands.
 * 
 */
public abstract class AbstractCommandDescriptor implements ICommandDescriptor {

  protected ISubCommanderDescriptor parent;
  protected String name;
  protected String oneLineDescription;
  protected String longDescription;
  protected Collection<IScmSystem> recommendedScms;
  protected boolean undocumented = false;

  public AbstractCommandDescriptor(final String name, final String oneLineDescription,
      final String longDescription, final Collection<IScmSystem> recommendedScms,
      final boolean undocumented) {
    // Validate.notEmpty throws IllegalArgumentException for a null or empty name, so every
    // descriptor has a name to build its full name from.
    Validate.notEmpty(name, "Command name must not be empty");
    Validate.notEmpty(oneLineDescription, "Command oneLineDescription must not be empty");
    this.name = name;
    this.oneLineDescription = oneLineDescription;
    // Normalising runs in this order: capitalise the first letter, drop one trailing period, then
    // add the undocumented prefix. For example, "list items." becomes "List items", or
    // "(Undocumented) List items" if the command is undocumented.
    this.oneLineDescription = StringUtils.capitalize(this.oneLineDescription);
    this.oneLineDescription = StringUtils.chomp(this.oneLineDescription, ".");
    this.oneLineDescription =
        (undocumented ? "(Undocumented) " : "") + this.oneLineDescription;
    this.longDescription = longDescription;
    this.recommendedScms = recommendedScms;
    this.undocumented = undocumented;
  }

  @Override
  public String getFullName() {
    // Recurses through the parents, so a command named "edit" under a parent named "admin" gets
    // the full name "admin edit".
    return (parent != null ? parent.getFullName() + " " : "") + getName();
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String getOneLineDescription() {
    return oneLineDescription;
  }

  @Override
  public String getLongDescription(IScmSystem scm) {
    // The scm argument is ignored, so every SCM gets the same text.
    return longDescription;
  }

  @Override
  public Collection<IScmSystem> getRecommendedScms() {
    return recommendedScms;
  }

  @Override
  public boolean isUndocumented() {
    return undocumented;
  }

  @Override
  public void setParent(ISubCommanderDescriptor parent) {
    this.parent = parent;
  }

  @Override
  public ISubCommanderDescriptor getParent() {
    return parent;
  }

}
