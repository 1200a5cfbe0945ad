/*
 * Wraps one stored remote-system row and chooses per-integration behaviour from its token string.
 * A static map, keyed by lowercased token names, picks the JSON config class. Switch statements
 * over RemoteSystemToken pick the system type, service, work-item processor, URL converter and
 * empty config. getJsonConfig parses the stored config text into that class anew on each call, and
 * the group-sync, status-check and cache checks test the parsed object's type. Instance methods
 * that call RemoteSystemToken.valueOf need the stored token to be an exact enum name, while the
 * map lookups ignore case.
 */
package com.welvitro.ccollab.datamodel;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.welvitro.ccollab.datamodel.remotesystem.BuildStatusProcessor;
import com.welvitro.ccollab.datamodel.remotesystem.PrRemoteSystemConfig;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemConfig;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemIntegrationException;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemToken;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemType;
import com.welvitro.ccollab.datamodel.remotesystem.WorkItemProcessor;
import com.welvitro.ccollab.datamodel.remotesystem.azure.git.AzureGitConfig;
import com.welvitro.ccollab.datamodel.remotesystem.azure.service.AzureGitService;
import com.welvitro.ccollab.datamodel.remotesystem.azure.util.AzureGitUrlConverter;
import com.welvitro.ccollab.datamodel.remotesystem.azure.workitem.AzureWorkItemConfig;
import com.welvitro.ccollab.datamodel.remotesystem.azure.workitem.AzureWorkItemProcessor;
import com.welvitro.ccollab.datamodel.remotesystem.azure.workitem.AzureWorkItemService;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.saas.BitbucketSaasConfig;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.saas.BitbucketSaasUrlConverter;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.saas.service.BitbucketSaasService;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server.BitbucketServerConfig;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server.BitbucketServerUrlConverter;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server.service.BitbucketServerService;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemUrlConverter;
import com.welvitro.ccollab.datamodel.remotesystem.github.GitHubBuildStatusProcessor;
import com.welvitro.ccollab.datamodel.remotesystem.github.GitHubConfig;
import com.welvitro.ccollab.datamodel.remotesystem.github.GitHubUrlConverter;
import com.welvitro.ccollab.datamodel.remotesystem.github.polling.GitHubConfigPolling;
import com.welvitro.ccollab.datamodel.remotesystem.github.polling.GitHubPollingService;
import com.welvitro.ccollab.datamodel.remotesystem.github.service.GitHubService;
import com.welvitro.ccollab.datamodel.remotesystem.gitlab.GitLabConfig;
import com.welvitro.ccollab.datamodel.remotesystem.gitlab.GitLabUrlConverter;
import com.welvitro.ccollab.datamodel.remotesystem.gitlab.service.GitLabService;
import com.welvitro.ccollab.datamodel.remotesystem.jira.JiraConfigJson;
import com.welvitro.ccollab.datamodel.remotesystem.jira.JiraLegacyConfigJson;
import com.welvitro.ccollab.datamodel.remotesystem.jira.JiraProcessor;
import com.welvitro.ccollab.datamodel.remotesystem.service.RemoteSystemService;
import com.welvitro.ccollab.datamodel.remotesystem.service.WorkItemService;
import com.welvitro.ccollab.datamodel.remotesystem.service.caching.CachedRemoteSystemConfig;
import com.welvitro.ccollab.datamodel.remotesystem.service.groups.SyncGroupsConfig;
import com.welvitro.ccollab.datamodel.remotesystem.service.statuscheck.StatusCheckRequiredConfig;
import com.welvitro.ccollab.datamodel.remotesystem.utils.RemoteSystemUrlUtils;
import com.welvitro.ccollab.datamodel.remotesystem.utils.RemoteSystemUtil;
import com.welvitro.collaborator.json.utils.JsonUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RemoteSystem extends EngineObjectBase<RemoteSystem, RemoteSystemData> {
  private final static Log LOG = LogFactory.getLog(RemoteSystem.class);
  /**
   * Filled once in the static block below and only read afterwards; its initial capacity is the
   * number of token constants. A token with no entry makes getJsonConfigClass return null.
   */
  private static Map<String, Class<? extends RemoteSystemConfig>> jsonConfigClassMap = new HashMap<>(
      RemoteSystemToken.values().length);

  public RemoteSystem(Engine engine, RemoteSystemData data) {
    super(engine, data);
  }

  static {
    // Keys are lowercased so that both getJsonConfigClass overloads, which also lowercase their
    // argument, match regardless of case; for example "Jira" becomes "jira" and finds
    // JiraConfigJson.
    jsonConfigClassMap.put((RemoteSystemToken.JIRA_LEGACY.name()).toLowerCase(), JiraLegacyConfigJson.class);

    jsonConfigClassMap.put((RemoteSystemToken.JIRA.name()).toLowerCase(), JiraConfigJson.class);

    // TFS is parsed as AzureWorkItemConfig, whereas AZURE_GIT below uses AzureGitConfig even
    // though both reach the Azure work-item processor.
    jsonConfigClassMap.put((RemoteSystemToken.TFS.name()).toLowerCase(), AzureWorkItemConfig.class);

    jsonConfigClassMap.put((RemoteSystemToken.GITHUB_POLLING.name()).toLowerCase(), GitHubConfigPolling.class);
    jsonConfigClassMap.put((RemoteSystemToken.GITHUB.name()).toLowerCase(), GitHubConfig.class);

    jsonConfigClassMap.put((RemoteSystemToken.GITLAB.name()).toLowerCase(), GitLabConfig.class);
    jsonConfigClassMap.put((RemoteSystemToken.BITBUCKET.name()).toLowerCase(), BitbucketSaasConfig.class);
    jsonConfigClassMap.put((RemoteSystemToken.BITBUCKET_SERVER.name()).toLowerCase(), BitbucketServerConfig.class);
    jsonConfigClassMap.put((RemoteSystemToken.AZURE_GIT.name()).toLowerCase(), AzureGitConfig.class);
  }

  /**
   * Classifies a token as pull-request, work-item or both; AZURE_GIT is the only case listed as
   * both. Any constant not listed yields NONE.
   */
  public static RemoteSystemType remoteSystemType(RemoteSystemToken remoteSystemToken) {
    switch (remoteSystemToken) {
      case GITHUB:
      case GITHUB_POLLING:
      case BITBUCKET:
      case BITBUCKET_SERVER:
      case GITLAB:
        return RemoteSystemType.PR;
      case JIRA_LEGACY:
      case JIRA:
      case TFS:
        return RemoteSystemType.WORKITEM;
      case AZURE_GIT:
        return RemoteSystemType.PR_WORKITEM;
    }
    return RemoteSystemType.NONE;
  }

  /**
   * Only GITHUB has a build status processor; every other token returns null, so callers must
   * check the result. valueOf throws IllegalArgumentException when the stored token is not an
   * exact enum name.
   */
  public static BuildStatusProcessor buildStatusProcessor(Engine engine, RemoteSystem remoteSystem) {
    switch (RemoteSystemToken.valueOf(remoteSystem.getToken())) {
      case GITHUB:
        return new GitHubBuildStatusProcessor(engine, remoteSystem);
      default:
        return null;
    }
  }

  public void save(User actor, boolean immediate) {
    if (actor != null) {
      // The update is logged only when an actor is given.
      LOG.info(this + " was updated by " + actor + ".");
    }
    super.save(immediate);
  }

  /**
   * Underscores become spaces and capitalizeFully lowercases all but each word's first letter, so
   * "GITHUB_POLLING" becomes "Github Polling".
   */
  public String getTokenCapitalized() {
    return WordUtils.capitalizeFully(data.token.replace("_", " "));
  }

  public String getToken() {
    return data.token;
  }

  public void setToken(String token) {
    data.token = token;
  }

  public String getTitle() {
    return data.title;
  }

  public void setTitle(String title) {
    data.title = title;
  }

  public String getConfig() {
    return data.config;
  }

  public void setConfig(String config) {
    data.config = config;
  }

  public String getRepo() {
    return data.repo;
  }

  public void setRepo(String repo) {
    data.repo = repo;
  }

  public String getType() {
    return data.type;
  }

  public int getGroupId() {
    return data.groupId;
  }

  public void setGroupId(int groupId) {
    data.groupId = groupId;
  }

  public boolean isActive() {
    // A null flag counts as inactive, and only the character 'Y' means active.
    return data.active != null && data.active.charValue() == 'Y';
  }

  public void setActive(boolean active) {
    // Stores the engine's Y/N character constants, which isActive reads back.
    data.active = active ? Engine.CHAR_Y : Engine.CHAR_N;
  }

  public Class<? extends RemoteSystemConfig> getJsonConfigClass() {
    // Returns null for an unmapped token, and that null later makes parsing in getJsonConfig fail.
    return jsonConfigClassMap.get((data.token.toLowerCase()));
  }

  public static Class<? extends RemoteSystemConfig> getJsonConfigClass(String token) {
    return jsonConfigClassMap.get((token.toLowerCase()));
  }

  /**
   * Returns null when no config text is stored. Otherwise it builds a new mapper and parses the
   * stored text into the token's class, so each call yields a new object, and changes to it do not
   * reach data.config until setConfig is called. Any exception during parsing or while setting the
   * id is logged at info level, and null is returned.
   */
  public RemoteSystemConfig getJsonConfig() {
    if (StringUtils.isEmpty(data.config)) {
      return null;
    }
    final ObjectMapper mapper = JsonUtils.createObjectMapper();
    RemoteSystemConfig remoteSystemConfig = null;
    try {
      remoteSystemConfig = (RemoteSystemConfig) mapper.readValue(data.config, getJsonConfigClass());
      // Tells the parsed config which remote system owns it, using this row's id.
      remoteSystemConfig.setRemoteSystemId(data.id);
    } catch (Exception ex) {
      LOG.info("Cannot construct config for remote system id=" + data.id, ex);
    }
    return remoteSystemConfig;
  }

  @Override
  protected void deleteParts() {
    // The match ignores case, unlike the valueOf calls elsewhere. Only a GitHub polling system has
    // a part to remove: its polling is stopped.
    if (RemoteSystemToken.GITHUB_POLLING.name().equalsIgnoreCase(getToken())) {
      GitHubPollingService.stop(this);
    }
  }

  /**
   * Mark the remote system as deleted by removing its parts and making the remote system inactive.
   */
  public void markDeleted() {
    // Soft delete: parts are removed and the row is flagged inactive rather than removed. Neither
    // step saves, so the change is persisted only when save is called.
    deleteParts();
    setActive(false);
  }

  public boolean isIntegrationEnabled() {
    // Each token is gated by its own global switch, except that BITBUCKET and BITBUCKET_SERVER
    // share the Bitbucket flag. Tokens not listed are disabled.
    switch (RemoteSystemToken.valueOf(data.token)) {
      case GITHUB:
        return getEngine().getSystemGlobals().getEnableGitHubIntegration();
      case GITHUB_POLLING:
        return getEngine().getSystemGlobals().getEnableGitHubPollingIntegration();
      case BITBUCKET:
        return getEngine().getSystemGlobals().getEnableBitbucketIntegration();
      case BITBUCKET_SERVER:
        return getEngine().getSystemGlobals().getEnableBitbucketIntegration();
      case GITLAB:
        return getEngine().getSystemGlobals().getEnableGitLabIntegration();
      case JIRA_LEGACY:
        return getEngine().getSystemGlobals().getEnableJiraLegacyIntegration();
      case JIRA:
        return getEngine().getSystemGlobals().getEnableJiraIntegration();
      case TFS:
        return getEngine().getSystemGlobals().getEnableTfsIntegration();
      case AZURE_GIT:
        return getEngine().getSystemGlobals().getEnableAzureGitIntegration();
    }
    return false;
  }

  /**
   * JIRA gets the Jira processor, and TFS and AZURE_GIT share the Azure work-item processor. Every
   * other token throws, including JIRA_LEGACY even though remoteSystemType calls it a work-item
   * system. The processors receive the freshly parsed config, which may be null.
   */
  public WorkItemProcessor getWorkitemProcessor(RemoteSystemToken token) throws RemoteSystemIntegrationException {
    switch (token) {
      case JIRA:
        return new JiraProcessor(getJsonConfig(), getEngine());
      case TFS:
      case AZURE_GIT:
        return new AzureWorkItemProcessor(getJsonConfig(), getEngine());
      default:
        throw new RemoteSystemIntegrationException("Did not find suitable workitem processor for " + token);
    }
  }

  /**
   * Only pull-request tokens have a service. GITHUB and GITHUB_POLLING share GitHubService, and
   * work-item-only tokens throw.
   */
  public RemoteSystemService getService(RemoteSystemToken token) throws RemoteSystemIntegrationException {
    switch (token) {
      case GITHUB:
      case GITHUB_POLLING:
        return new GitHubService(getEngine(), this);
      case BITBUCKET:
        return new BitbucketSaasService(getEngine(), this);
      case BITBUCKET_SERVER:
        return new BitbucketServerService(getEngine(), this);
      case GITLAB:
        return new GitLabService(getEngine(), this);
      case AZURE_GIT:
        return new AzureGitService(getEngine(), this);
      default:
        throw new RemoteSystemIntegrationException("Did not find suitable service for " + token);
    }
  }

  /**
   * GITHUB_POLLING has no converter here and throws, unlike in getService.
   */
  public static RemoteSystemUrlConverter getUrlConverter(RemoteSystemToken token)
      throws RemoteSystemIntegrationException {
    switch (token) {
      case GITHUB:
        return new GitHubUrlConverter();
      case BITBUCKET:
        return new BitbucketSaasUrlConverter();
      case BITBUCKET_SERVER:
        return new BitbucketServerUrlConverter();
      case GITLAB:
        return new GitLabUrlConverter();
      case AZURE_GIT:
        return new AzureGitUrlConverter();
      default:
        throw new RemoteSystemIntegrationException("Did not find suitable converter for " + token);
    }
  }

  /**
   * Returns default instances of the same classes the static map uses for these tokens. Work-item
   * tokens throw because their configs are not PrRemoteSystemConfig.
   */
  public static PrRemoteSystemConfig getEmptyConfig(RemoteSystemToken token) throws RemoteSystemIntegrationException {
    switch (token) {
      case GITHUB:
        return new GitHubConfig();
      case GITHUB_POLLING:
        return new GitHubConfigPolling();
      case BITBUCKET:
        return new BitbucketSaasConfig();
      case BITBUCKET_SERVER:
        return new BitbucketServerConfig();
      case GITLAB:
        return new GitLabConfig();
      case AZURE_GIT:
        return new AzureGitConfig();
      default:
        throw new RemoteSystemIntegrationException("Did not find suitable processor for " + token);
    }
  }

  public WorkItemService getWorkitemService() {
    // Only AZURE_GIT has a work-item service; all other tokens, including JIRA and TFS, return
    // null.
    switch (RemoteSystemToken.valueOf(data.token)) {
      case AZURE_GIT:
        return new AzureWorkItemService(getEngine());
      default:
        return null;
    }
  }

  public WorkItemProcessor getWorkitemProcessor() throws RemoteSystemIntegrationException {
    // This and the next two methods convert the stored token with valueOf and delegate to the
    // static or token-taking overload. They throw IllegalArgumentException, not the declared
    // exception, if the token is not an exact enum name.
    return getWorkitemProcessor(RemoteSystemToken.valueOf(data.token));
  }

  public RemoteSystemService getService() throws RemoteSystemIntegrationException {
    return getService(RemoteSystemToken.valueOf(data.token));
  }

  public RemoteSystemUrlConverter getUrlConverter() throws RemoteSystemIntegrationException {
    return getUrlConverter(RemoteSystemToken.valueOf(data.token));
  }

  public String getServer() {
    return RemoteSystemUrlUtils.getAuthorityAndPath(this);
  }

  public boolean appliesGroupSync() {
    // This and the next two checks each parse the stored JSON again, twice per call. They are
    // false when the config is empty or fails to parse.
    return getJsonConfig() != null && getJsonConfig() instanceof SyncGroupsConfig;
  }

  public boolean appliesStatusCheck() {
    return getJsonConfig() != null && getJsonConfig() instanceof StatusCheckRequiredConfig;
  }

  public boolean initializesCache() {
    return getJsonConfig() != null && getJsonConfig() instanceof CachedRemoteSystemConfig;
  }

  /**
   * Unlike getJsonConfig, this uses the shared mapper, does not set the remote system id, and lets
   * failures propagate. A JsonParseException is logged at error level and rethrown, and other
   * IOExceptions pass through unlogged.
   */
  public static RemoteSystemConfig getRemoteSystemConfig(RemoteSystemToken token, String config) throws IOException {
    if (StringUtils.isEmpty(config)) {
      return null;
    }

    try {
      return RemoteSystemUtil.MAPPER.readValue(config, getJsonConfigClass(token.name()));
    } catch (JsonParseException e) {
      LOG.error(e.getMessage());
      throw e;
    }
  }

  @Override
  public String toString() {
    return super.toString() + ", title: " + data.title;
  }

  /**
   * Shared zero-length array; it cannot hold elements, so sharing it is harmless.
   */
  public static final RemoteSystem[] EMPTY_ARRAY = new RemoteSystem[0];
}
