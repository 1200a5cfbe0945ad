/*
 * Base for one server command: subclasses fix the executable and command name and add options and
 * selections, then call execute, after which getResponse and the connection accessors read the
 * stored response. Failures are mapped so a missing item becomes ScmUncontrolledFileException and
 * other API errors become ScmCommunicationException.
 */
package com.welvitro.scm.impl.mks;

import com.mks.api.CmdRunner;
import com.mks.api.Command;
import com.mks.api.MultiValue;
import com.mks.api.Option;
import com.mks.api.response.APIException;
import com.mks.api.response.ItemNotFoundException;
import com.mks.api.response.Response;
import com.mks.api.response.WorkItemIterator;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.ScmUncontrolledFileException;
import com.welvitro.scm.ScmUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

abstract class MksCommand {

  private final MksClientConfiguration clientConfig;
  private final Command command;
  /**
   * Set only by a successful execute; stays null if execution threw.
   */
  private Response response;

  public MksCommand(MksClientConfiguration clientConfig, String exe, String command) {
    this.clientConfig = clientConfig;
    this.command = new Command(exe, command);
  }

  public MksClientConfiguration getClientConfiguration() {
    return clientConfig;
  }

  public final void addOption(String optionName, String... values) {
    Option option;
    // Zero values give a bare flag and one value a plain option; several values, e.g. ("fields",
    // "a", "b"), become one option holding a comma-separated multi-value.
    if (values.length == 0) {
      option = new Option(optionName);
    } else if (values.length == 1) {
      option = new Option(optionName, values[0]);
    } else {
      MultiValue mv = new MultiValue(",");
      for (String value : values) {
        mv.add(value);
      }
      option = new Option(optionName, mv);
    }
    command.addOption(option);
  }

  public final void addSelection(String selection) {
    command.addSelection(selection);
  }

  /**
   * Builds a quoted, space-joined rendering such as app cmd "--flag" "--name=value" "selection"
   * for logging only; execute runs the command object itself.
   */
  String getDebugCommandLine() {
    List<String> args = new ArrayList<>();
    args.add(command.getApp());
    args.add(command.getCommandName());
    Iterator iter = command.getOptionList().getOptions();
    while (iter.hasNext()) {
      Option option = (Option) iter.next();
      StringBuilder sb = new StringBuilder();
      sb.append("\"--").append(option.getName());
      if (StringUtils.isNotBlank(option.getValue())) {
        sb.append('=').append(option.getValue());
      }
      sb.append("\"");
      args.add(sb.toString());
    }
    iter = command.getSelectionList().getSelections();
    while (iter.hasNext()) {
      String selection = (String) iter.next();
      args.add("\"" + selection + "\"");
    }
    return StringUtils.join(args.iterator(), ' ');
  }

  public void execute(CmdRunner runner, IProgressMonitor monitor) throws ScmCommunicationException {
    String commandName = command.getApp() + " " + command.getCommandName();
    try {
      if (ScmUtils.getLog().isDebugEnabled()) {
        ScmUtils.getLog().debug("executing: " + getDebugCommandLine());
      }
      response = runner.execute(command);
    } catch (APIException e) {
      // When the exception carries a response, its first work item is fetched to raise the
      // per-item error; if that fetch succeeds or there is no response, the original exception is
      // wrapped.
      Response response = e.getResponse();
      if (response != null) {
        WorkItemIterator iter = response.getWorkItems();
        try {
          // Fetching the first work item surfaces the underlying error
          if (iter.hasNext()) {
            iter.next();
          }
        } catch (ItemNotFoundException nfe) {
          ScmUtils.getLog().debug(nfe);
          // A not-found item is reported as an uncontrolled file, so callers such as
          // getLocalCheckout can tell an unmanaged path from a communication failure.
          throw new ScmUncontrolledFileException(nfe.getMessage());
        } catch (APIException ae) {
          ScmUtils.getLog().error("Work item exception running " + commandName, e);
          throw new ScmCommunicationException(ae);
        }
      }
      throw new ScmCommunicationException(e);
    }
  }

  public void execute(IProgressMonitor monitor) throws ScmCommunicationException {
    // Runs on this configuration's connection runner, so the connection must already be
    // established.
    execute(clientConfig.getConnection().getRunner(), monitor);
  }

  public Response getResponse() {
    // Calling any response accessor before a successful execute fails with IllegalStateException.
    if (response == null) {
      throw new IllegalStateException("No response for " + this);
    }
    return response;
  }

  public String getHost() {
    return getResponse().getConnectionHostname();
  }

  public String getPort() {
    return Integer.toString(getResponse().getConnectionPort());
  }

  public String getUser() {
    return getResponse().getConnectionUsername();
  }

}
