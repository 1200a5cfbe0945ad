package com.welvitro.ccollab.client.commands;

import com.google.common.collect.Sets;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.CollabClientRuntimeException;
import com.welvitro.beans.ConfigUtils;
import com.welvitro.beans.IAskUser;
import com.welvitro.beans.IGlobalOptions;
import com.welvitro.beans.IScmOptions;
import com.welvitro.beans.ValidateBean;
import com.welvitro.beans.ValidateBeanUtils;
import com.welvitro.ccollab.client.CollabClientAskIOException;
import com.welvitro.ccollab.client.CollabClientFilesNotManagedException;
import com.welvitro.ccollab.client.CollabClientInvalidInputException;
import com.welvitro.ccollab.client.SOAPClientFactory;
import com.welvitro.ccollab.client.ICollabClientInterface;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.service.api.v7001.CodeCollaborator;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.collaborator.json.api.CollaboratorJsonApi;
import com.welvitro.collaborator.json.api.ConnectionOptions;
import com.welvitro.jsonrpc.SessionService;
import com.welvitro.jsonrpc.impl.BatchRequest;
import com.welvitro.jsonrpc.impl.JsonRequestException;
import com.welvitro.jsonrpc.impl.JsonRpcUtils;
import com.welvitro.jsonrpc.session.AuthenticationRequest;
import com.welvitro.jsonrpc.session.LoginTicketRequest;
import com.welvitro.jsonrpc.session.LoginTicketResponse;
import com.welvitro.jsonrpc.session.Metadata;
import com.welvitro.jsonrpc.user.UserInfo;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.ScmConfigurationException;
import com.welvitro.scm.ScmUtils;
import com.welvitro.util.PathUtils;
import com.welvitro.util.SmartBearUtils;
import org.apache.commons.lang3.ObjectUtils;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * Base class for client commands. The engine, user, client and option fields hold values only
 * during validateAndExecute and are null at all other times.
 */
public abstract class Command extends ValidateBean {

  private Engine engine;
  private User currentUser;
  private UserInfo currentUserInfo;
  private ICollabClientInterface clientInterface;
  protected IGlobalOptions globalOptions;
  protected IScmOptions scmOptions;
  private String temporaryTicket;

  protected Engine getEngine() {
    return engine;
  }

  public User getCurrentUser() {
    return currentUser;
  }

  protected UserInfo getCurrentUserInfo() {
    return currentUserInfo;
  }

  protected ICollabClientInterface getClient() {
    return clientInterface;
  }

  /**
   * Whether the JSON form takes every option set; a command with an option that only its legacy
   * form takes runs through the legacy API.
   */
  protected boolean jsonFormTakesOptions() {
    return true;
  }

  /**
   * A new adapter is returned on each call. A failed password prompt is rethrown as an unchecked
   * exception.
   */
  protected IAskUser getAskUser() {
    return new IAskUser() {
      public String askPass(String prompt) {
        try {
          return clientInterface.askUserPassword(prompt);
        } catch (CollabClientAskIOException e) {
          throw new CollabClientRuntimeException("Error asking user for password", e);
        }
      }
    };
  }

  public IGlobalOptions getGlobalOptions() {
    return globalOptions;
  }

  protected IScmOptions getScmOptions() {
    return scmOptions;
  }

  /**
   * A login ticket handed from one command of a batch to the next.
   */
  public String getTemporaryTicket() {
    return temporaryTicket;
  }

  public void setTemporaryTicket(String temporaryTicket) {
    this.temporaryTicket = temporaryTicket;
  }

  protected final static void checkAbort(IProgressMonitor subProgressMonitor)
      throws OperationCanceledException {
    SmartBearUtils.throwOnCanceled(subProgressMonitor);
  }

  /**
   * Compute the command that a user would need to enter in order to get help on
   * the command described by desc.
   * 
   * @param desc the descriptor of the command
   * @return String containing the command
   * 
   */
  protected final static String getHelpCommand(ICommandDescriptor desc) {
    // Walks up to the root and collects the names of the non-root descriptors, e.g. root "admin",
    // child "review", grandchild "create" gives "admin help review create"; strip removes the
    // trailing space.
    String partialName = "";
    while (desc.getParent() != null) {
      partialName = desc.getName() + " " + partialName;
      desc = desc.getParent();
    }
    return StringUtils.strip(desc.getName() + " help " + partialName);
  }

  /**
   * Find or create an SCM configuration for the local machine for the given SCM system.
   *
   * @param scm the SCM system to require
   * @param progressMonitor    a monitor for updating the progress of this command
   *
   * @return the configuration of the corresponding SCM system
   *
   * @throws ScmConfigurationException     if an error occurs while defining the configuration
   */
  public IScmClientConfiguration requireScm(final IScmSystem scm,
      final IProgressMonitor progressMonitor) throws ScmConfigurationException {

    return ScmUtils.requireScm(scm, getScmOptions(), getAskUser(), progressMonitor);

  }

  /**
   * Find or create an SCM configuration for the given checkout. If none of the given SCM systems
   * can be detected automatically, the user is asked to choose one.
   *
   * @param checkout the local checkout to look at
   * @param progressMonitor    a monitor for updating the progress of this command
   * @param scms the SCM systems to try
   *
   * @return the configuration of the corresponding SCM system
   *
   * @throws ScmConfigurationException     if an error occurs while defining the configuration
   * @throws CollabClientAskIOException    if the user must be prompted and the prompt fails
   * @throws CollabClientFilesNotManagedException if the user chooses no SCM system
   * @throws CollabClientInvalidInputException if the user provides invalid data
   */
  public IScmClientConfiguration requireScm(final File checkout,
      final IProgressMonitor progressMonitor, List<IScmSystem> scms)
      throws ScmConfigurationException, CollabClientAskIOException, CollabClientFilesNotManagedException,
      CollabClientInvalidInputException {

    // 95 units go to automatic detection and 5 to either the user-chosen configuration or a plain
    // worked(5).
    progressMonitor.beginTask("requiring scm", 100);

    IScmClientConfiguration config =
        ScmUtils.requireScm(checkout, getScmOptions(), getAskUser(),
            new SubProgressMonitor(progressMonitor, 95), scms);
    // Null means none of the given systems was detected, so the user is asked to pick one.
    if (config == null) {
      String prompt =
          new StringBuilder().append("Tried ").append(ScmUtils.formatScmNames(scms, false))
              .append(" but could not automatically figure out the correct SCM system to use.  Please")
              .append(" select an SCM system (Valid values are ")
              .append(ScmUtils.formatScmTokens(scms, false)).append(")").toString();
      String scmToken = getClient().askUser(prompt, null);
      // A blank answer ends the command. The exception names the checkout, or the default working
      // directory when checkout is null.
      if (StringUtils.isBlank(scmToken)) {
        throw new CollabClientFilesNotManagedException(ObjectUtils.defaultIfNull(checkout,
            PathUtils.getDefaultWorkingDirectory()), scms);
      }
      IScmSystem chosenScm = ScmUtils.getScmSystemFromToken(scmToken);
      if (chosenScm == null) {
        throw new CollabClientInvalidInputException("Invalid SCM configuration: " + scmToken);
      }
      // The chosen system must be one of those offered, not just any known system.
      if (!scms.contains(chosenScm)) {
        throw new CollabClientInvalidInputException(
            new StringBuilder().append("SCM '").append(chosenScm.getName())
                .append("' is invalid for this operation.  ").append("Valid SCMs are ")
                .append(ScmUtils.formatScmNames(scms, false)).toString());
      }
      progressMonitor
          .subTask("Using SCM system "
              + chosenScm.getName()
              + ".  To manually configure the SCM system you may set 'scm' global option.");
      config =
          ScmUtils.requireScm(chosenScm, getScmOptions(), getAskUser(), new SubProgressMonitor(
              progressMonitor, 5));
    } else {
      progressMonitor.worked(5);

    }
    progressMonitor.done();
    return config;
  }

  /**
   * Validate the command before execution.
   * 
   * In particular the fields with specified @Option's are validated and the
   * fields with specified @Argument's are validated.
   * 
   */
  public void validate() throws ValidationException {
    try {
      // Only the options declared on this command's class are validated.
      super.validate(Sets.newHashSet(CommandUtils.getOptions(getClass())));
    } catch (ValidationException e) {
      ValidateBeanUtils.ValidateBeanProperty<?> property = e.getValidateBeanProperty();
      // Missing required properties get a message naming the property; any other failure is
      // wrapped generically.
      if (property != null) {
        if (property instanceof CommandUtils.Argument) {
          throw new ValidationException("Command is invalid - missing required argument: ", property);
        } else {
          throw new ValidationException("Command is invalid - missing required option: ", property);
        }
      }
      throw new ValidationException("Command is invalid", e);
    }
  }

  /**
   * Validate and execute the command.
   * 
   * @param progressMonitor
   *          the monitor to be informed of progress and report cancels to
   * @throws CollabClientException if the command fails
   * @throws ValidationException if the command is invalid
   */
  public final void validateAndExecute(Engine engine, User currentUser, ICollabClientInterface clientInterface,
      IGlobalOptions globalOptions, IScmOptions scmOptions, IProgressMonitor progressMonitor)
                          throws CollabClientException, ValidationException {
    // The context is set before validate so that both validate and execute can use it.
    this.engine = engine;
    this.currentUser = currentUser;
    this.clientInterface = clientInterface;
    this.globalOptions = globalOptions;
    this.scmOptions = scmOptions;

    try {
      validate();
      execute(progressMonitor);
    } finally {
      // The context is cleared even when validation or execution throws, so the instance keeps no
      // engine or user between runs.
      this.engine = null;
      this.currentUser = null;
      this.clientInterface = null;
      this.globalOptions = null;
      this.scmOptions = null;
    }
  }

  /**
   * Validate and execute the command through the JSON API, as the given user.
   */
  public final void validateAndExecute(UserInfo currentUserInfo, ICollabClientInterface clientInterface,
      IGlobalOptions globalOptions, IScmOptions scmOptions, IProgressMonitor progressMonitor)
                          throws CollabClientException, ValidationException {
    this.currentUserInfo = currentUserInfo;
    this.clientInterface = clientInterface;
    this.globalOptions = globalOptions;
    this.scmOptions = scmOptions;

    try {
      validate();
      executeJson(progressMonitor);
    } finally {
      this.currentUserInfo = null;
      this.clientInterface = null;
      this.globalOptions = null;
      this.scmOptions = null;
    }
  }

  /**
   * Execute the command.
   * @param progressMonitor the monitor to be informed of progress
   * @throws CollabClientException if the command fails
   */
  protected void execute(final IProgressMonitor progressMonitor)
      throws CollabClientException {
    throw new CollabClientException("This command is not available via the legacy API.");
  }

  /**
   * Execute the command through the JSON API.
   * @param progressMonitor the monitor to be informed of progress
   * @throws CollabClientException if the command fails
   */
  protected void executeJson(final IProgressMonitor progressMonitor)
      throws CollabClientException {
    throw new CollabClientException("This command is not available via the JSON API.");
  }

  /**
   * A batch for the configured server that first authenticates the user: with the stored login
   * ticket, or with the password when there is no ticket or the user gave credentials, in which
   * case the new ticket is stored once the batch has been sent.
   */
  public BatchRequest createBatchRequest() {
    BatchRequest batch = new BatchRequest(getGlobalOptions().getUrl().toExternalForm());
    SessionService sessionSvc = JsonRpcUtils.create(SessionService.class, batch);
    Metadata metadata = JsonRpcUtils.create(Metadata.class);
    metadata.setClientName(ConfigUtils.getClientGuid());
    metadata.setExpectedServerVersion(Integer.toString(Product.current.getProductBuild()));
    sessionSvc.setMetadata(metadata);

    final String loginTicketId = ConfigUtils.getLoginTicketId();
    if (loginTicketId != null && !Boolean.TRUE.equals(getGlobalOptions().isUserProvidedAuth())) {
      AuthenticationRequest request = JsonRpcUtils.create(AuthenticationRequest.class);
      request.setLogin(getGlobalOptions().getUser());
      request.setTicket(loginTicketId);
      sessionSvc.authenticate(request);
    } else {
      LoginTicketRequest request = JsonRpcUtils.create(LoginTicketRequest.class);
      request.setLogin(getGlobalOptions().getUser());
      request.setPassword(getGlobalOptions().getPassword());
      final LoginTicketResponse ticket = sessionSvc.getLoginTicket(request);
      batch.addCallback(new Runnable() {
        public void run() {
          ConfigUtils.saveLoginTicketId(ticket.getLoginTicket());
        }
      });
    }
    return batch;
  }

  /**
   * A JSON API client for the configured server and user, authenticating with the stored login
   * ticket when there is one.
   */
  protected CollaboratorJsonApi createJsonApi() {
    CollaboratorJsonApi jsonApi = new CollaboratorJsonApi();
    ConnectionOptions connectionOptions = jsonApi.getConnectionOptions();
    connectionOptions.setServerUrl(getGlobalOptions().getUrl());
    connectionOptions.setLogin(getGlobalOptions().getUser());
    connectionOptions.setPassword(getGlobalOptions().getPassword());
    connectionOptions.setLoginTicket(ConfigUtils.getLoginTicketId());
    connectionOptions.setProxyHost(getGlobalOptions().getServerProxyHost());
    connectionOptions.setProxyPort(getGlobalOptions().getServerProxyPort());
    connectionOptions.setUserConfirmation(getClient());
    connectionOptions.setClientGuid(ConfigUtils.getClientGuid());
    connectionOptions.setUserAgent(Product.current.getUserAgent());
    connectionOptions.setProductBuild(Integer.toString(Product.current.getProductBuild()));
    return jsonApi;
  }

  /**
   * A SOAP client for the configured server, signing in with the user's stored login ticket.
   */
  protected CodeCollaborator getSoapClient() {
    SOAPClientFactory factory = SOAPClientFactory.getInstance(getGlobalOptions(), getClient());
    factory.setTicket(getGlobalOptions().getUser(), ConfigUtils.getLoginTicketId());
    return factory.create();
  }

  /**
   * Sends the batch; an error the server reports for a request becomes invalid input.
   */
  public void sendBatch(BatchRequest batch) throws CollabClientException {
    try {
      batch.send(Boolean.TRUE.equals(getGlobalOptions().isDebug()));
    } catch (JsonRequestException e) {
      throw new CollabClientInvalidInputException(e.getMessage());
    } catch (IOException e) {
      throw new CollabClientException(e);
    }
  }

  /* Annotations used to mark property-setters */
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.METHOD)
  public @interface Consuming {
  }

  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.METHOD)
  public @interface Argument {
  }
}
