/*
 * Lists the current user's action items as progress messages: first a count line, then one line
 * per item title.
 */
package com.welvitro.ccollab.client.commands;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.ccollab.datamodel.ActionItem;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * List the current action items
 * 
 */
public class CommandActionItems extends Command {
  public static final ICommandDescriptor DESCRIPTOR = new SimpleCommandDescriptor(
      CommandActionItems.class, "actionitems", "List current action items");

  @Override
  protected void execute(IProgressMonitor progressMonitor) throws CollabClientException {
    // Uses the current user that the legacy validateAndExecute sets; the JSON path is not
    // overridden here and throws.
    final List<ActionItem> items = getCurrentUser().getActionItems();
    progressMonitor.subTask(items.size() + " action items for " + getCurrentUser().getDisplayName()
        + ":");
    for (final ActionItem item : items) {
      // A null title is printed as an empty line.
      progressMonitor.subTask(StringUtils.defaultString(item.getTitle()));
    }
  }
}
