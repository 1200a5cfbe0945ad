/*
 * Manages the lifecycle of remote-system integrations: validating, creating, updating and deleting
 * a RemoteSystem, and starting or stopping the outside services tied to it (webhooks, required
 * status checks, group sync, the shared cache, GitHub polling and Jira external links). Public
 * entry points validate first, then persist, then run each service step through lambdaWrapper,
 * which turns a thrown exception into a one-element error list. As a result, a failure in one
 * service step is reported without stopping the later steps. The list-returning methods give
 * callers error strings, some ending in an HTML break for display, while saveOrUpdate throws them
 * as a RemoteSystemInformationException instead.
 */
package com.welvitro.ccollab.datamodel.remotesystem.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.welvitro.ccollab.datamodel.DataModelUtils;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.RemoteSystem;
import com.welvitro.ccollab.datamodel.RemoteSystemData;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.remotesystem.PrRemoteSystemConfig;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemConfig;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemInformationException;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemIntegrationException;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemToken;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemType;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemWebhook;
import com.welvitro.ccollab.datamodel.remotesystem.WorkItemRemoteSystemConfig;
import com.welvitro.ccollab.datamodel.remotesystem.github.polling.GitHubPollingService;
import com.welvitro.ccollab.datamodel.remotesystem.jira.service.JiraHelper;
import com.welvitro.ccollab.datamodel.remotesystem.service.connection.TestConnectionConfig;
import com.welvitro.ccollab.datamodel.remotesystem.service.groups.SyncGroupsConfig;
import com.welvitro.ccollab.datamodel.remotesystem.service.statuscheck.StatusCheckRequiredConfig;
import com.welvitro.ccollab.datamodel.remotesystem.service.statuscheck.StatusCheckRequiredService;
import com.welvitro.ccollab.datamodel.remotesystem.services.workitems.WorkItemPrConfig;
import com.welvitro.ccollab.datamodel.remotesystem.utils.RemoteSystemUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stateless holder of static helpers; every method works only on the RemoteSystem and Engine
 * passed in.
 */
public class RemoteSystemLifecycleManager {
    private static final Log log = LogFactory.getLog(RemoteSystemLifecycleManager.class);

    /**
     * Full start-up for a new system: the duplicate check runs here, and both the cache restart
     * and the service restart happen only if the minimum config is valid and no other system uses
     * the repository. A non-empty result means validation failed or some service step failed; the
     * system may still be saved in the latter case.
     */
    public static List<String> initServices(User actor, RemoteSystem remoteSystem, boolean saveNeeded) {
        List<String> errors = validateRemoteSystem(remoteSystem, true);
        if(!errors.isEmpty()){
            return errors;
        }
        errors.addAll(wrapRestartCache(remoteSystem));
        errors.addAll(saveAndRestartServices(actor, remoteSystem, saveNeeded));
        restartGitHubPolling(remoteSystem);
        return errors;
    }

    /**
     * Validation failure or a failed repo/project lookup stops before anything is saved. Once the
     * save has happened, errors from group sync and status checks are only collected, so the
     * stored system stays as saved.
     */
    private static List<String> saveAndRestartServices(User actor, RemoteSystem remoteSystem, boolean saveNeeded) {
        List<String> errors = validateRemoteSystem(remoteSystem, false);
        if(!errors.isEmpty()){
            return errors;
        }
        errors.addAll(setRepoUuidToRemoteSystem(remoteSystem));
        if(!errors.isEmpty()){
            return errors;
        }
        // Callers that have just created the system pass false, so it is not saved a second time
        // here.
        if(saveNeeded) {
            remoteSystem.save(actor, true);
        }
        restartGitHubPolling(remoteSystem);
        errors.addAll(wrapUpdateGroupSync(remoteSystem));
        errors.addAll(wrapUpdateStatusChecks(remoteSystem));
        JiraHelper.createExternalLinks(remoteSystem);
        return errors;
    }

    /**
     * validateMinimum returns an empty string when the config is acceptable; any other string
     * becomes the single error, and the duplicate search is skipped.
     */
    private static List<String> validateRemoteSystem(RemoteSystem remoteSystem, boolean checkDuplicates){
        String validation = remoteSystem.getJsonConfig().validateMinimum();
        List<String> errors = new ArrayList<>();
        if (!validation.isEmpty()) {
            errors.add(validation);
            return errors;
        }
        if (checkDuplicates) {
            errors.addAll(RemoteSystemLifecycleManager.findDuplicateRemoteSystem(remoteSystem));
        }
        return errors;
    }

    /**
     * For work-item systems the service fills in the repository and project on the config, which
     * is then written back as JSON so the stored config carries them. Systems without a work-item
     * service are left unchanged and yield no error.
     */
    private static List<String> setRepoUuidToRemoteSystem(RemoteSystem remoteSystem){
        return lambdaWrapper((target) -> {
            if (target.getWorkitemService() != null) {
                // The cast assumes any system with a work-item service has a WorkItemPrConfig; a
                // failure here or in serialization is reported with the fixed fallback message.
                WorkItemPrConfig config = (WorkItemPrConfig) remoteSystem.getJsonConfig();
                WorkItemService service = target.getWorkitemService();
                config = service.setRepoAndProject(config);
                remoteSystem.setConfig(new ObjectMapper().writeValueAsString(config));
            }
        }, "Remote system ID was not loaded", remoteSystem);
    }

    /**
     * Missing or inactive remote systems are skipped, corresponding error added to errors list
     */
    public static List<String> deleteRemoteSystem(User actor, Integer id, Engine engine) {
        RemoteSystem remoteSystemToDelete = (RemoteSystem) engine.loadById(RemoteSystemData.class, id);
        List<String> errors = new ArrayList<>();
        if (remoteSystemToDelete == null || !remoteSystemToDelete.isActive()) {
            errors.add("No such remote system id: " + id);
            return errors;
        } else {
            deleteRemoteSystem(actor, remoteSystemToDelete);
        }
        return errors;
    }

    /**
     * Deletion is stored before the outside services are stopped, so errors from stopServices are
     * returned but do not undo the deletion. A null system is ignored and gives an empty list.
     */
    public static List<String> deleteRemoteSystem(User actor, RemoteSystem remoteSystem) {
        List<String> errors = new ArrayList<>();
        if(remoteSystem != null) {
            Engine engine = remoteSystem.getEngine();
            remoteSystem.markDeleted();
            engine.remoteSystemReviewTemplateRelationDelete(remoteSystem);
            if (remoteSystem.getJsonConfig() != null) {
                // External links belonging to this system are found by its id and removed only
                // when a config exists.
                DataModelUtils.delete(engine.externalLinksFind(0, remoteSystem.getId()));
            }
            log.info(remoteSystem + " was deleted by " + actor);
            remoteSystem.save();
            errors.addAll(stopServices(remoteSystem));
        }
        return errors;
    }

    /**
     * Each step is wrapped separately, so for example a webhook removal refused by the host still
     * lets status checks, the cache and group sync be handled.
     */
    private static List<String> stopServices(RemoteSystem remoteSystem){
        List<String> errors = new ArrayList<>();
        errors.addAll(wrapRemoveWebhooks(remoteSystem));
        errors.addAll(wrapDisableStatusCheck(remoteSystem));
        errors.addAll(wrapRestartCache(remoteSystem));
        errors.addAll(wrapDisableGroupSync(remoteSystem));
        return errors;
    }

    /**
     * Same flow as saveOrUpdate, but each problem comes back as a string instead of an exception;
     * a config that fails to parse returns only the parser's message.
     */
    public static List<String> saveOrUpdateWithErrors(User actor, RemoteSystemToken token, String repoFullName, String config, Engine engine, RemoteSystem remoteSystem, Boolean override){
        List<String> errors = new ArrayList<>();
        RemoteSystemConfig remoteSystemConfig;
        try{
            remoteSystemConfig = RemoteSystem.getRemoteSystemConfig(token, config);
        }catch (IOException e){
            errors.add(e.getMessage());
            return errors;
        }
        // Example: config "" with an existing system takes this branch whatever was parsed; a
        // non-empty config that parses to null goes to "Can't create config".
        if((remoteSystem == null && config.isEmpty() && !override) || config.isEmpty()|| remoteSystemConfig != null) {
            if (remoteSystem == null) {
                // The repo stored on creation is the parsed repo URI, or "" when no config was
                // parsed.
                remoteSystem = engine.remoteSystemCreate(actor, token.name(), repoFullName, config, remoteSystemConfig != null ? remoteSystemConfig.getRepoUri() : "", token.getType().name());
                errors.addAll(initServices(actor, remoteSystem, false));
            } else {
                // An existing system is changed only with override and a parsed config; an empty
                // config keeps the stored config and repo, and an empty name keeps the title.
                if (override && remoteSystemConfig != null) {
                    if (StringUtils.isNotEmpty(config)) {
                        remoteSystem.setConfig(config);
                        remoteSystem.setRepo(remoteSystemConfig.getRepoUri());
                    }
                    if (StringUtils.isNotEmpty(repoFullName)) {
                        remoteSystem.setTitle(repoFullName);
                    }
                    errors.addAll(saveAndRestartServices(actor, remoteSystem, true));
                } else {
                    // With an empty config the stored repo is reported, since there is no parsed
                    // URI to name.
                    errors.add("Repository " + (config.isEmpty() ? remoteSystem.getRepo() : remoteSystemConfig.getRepoUri())
                            + " already used in " + remoteSystem.getTitle() + ";</br>");
                }
            }
        }
        else{
            errors.add("Can't create config");
        }
        return errors;
    }

    /**
     * Throws RemoteSystemIntegrationException when a non-empty config cannot be parsed, and
     * RemoteSystemInformationException for duplicates, refused updates or any error from starting
     * services, joining several errors with spaces.
     */
    public static RemoteSystem saveOrUpdate(User actor, RemoteSystemToken token, String title, String config, Engine engine, RemoteSystem remoteSystem, Boolean override) throws IOException {
        RemoteSystemConfig remoteSystemConfig = RemoteSystem.getRemoteSystemConfig(token, config);
        if((remoteSystem == null && config.isEmpty() && !override) || config.isEmpty()|| remoteSystemConfig != null) {
            if (remoteSystem == null) {
                if(remoteSystemConfig != null) {
                    // Duplicates are checked before the system is created, so none is stored for a
                    // repository already in use.
                    List<RemoteSystem> duplicates = RemoteSystemUtil.findDuplicates(token.name(), remoteSystemConfig, engine);
                    if (!duplicates.isEmpty()) {
                        throw new RemoteSystemInformationException("Repository "
                                + title
                                + " already used in "
                                + duplicates.get(0).getTitle() + ";");
                    }
                }
                remoteSystem = engine.remoteSystemCreate(actor, token.name(), title, config, remoteSystemConfig != null ? remoteSystemConfig.getRepoUri() : "", token.getType().name());
                // initServices repeats the duplicate check after creation; any of its errors are
                // thrown, although the created system is not removed here.
                List<String> errors = initServices(actor, remoteSystem, false);
                if (!errors.isEmpty()) {
                    throw new RemoteSystemInformationException(String.join(" ", errors));
                }
            } else {
                if (override && remoteSystemConfig != null) {
                    if (StringUtils.isNotEmpty(config)) {
                        remoteSystem.setConfig(config);
                        remoteSystem.setRepo(remoteSystemConfig.getRepoUri());
                    }
                    if (StringUtils.isNotEmpty(title)) {
                        remoteSystem.setTitle(title);
                    }
                    List<String> errors = saveAndRestartServices(actor, remoteSystem, true);
                    if (!errors.isEmpty()) {
                        throw new RemoteSystemInformationException(String.join(" ", errors));
                    }
                } else {
                    // Reached when override is false or nothing was parsed; the existing system is
                    // left untouched.
                    throw new RemoteSystemInformationException("Repository " + remoteSystem.getRepo()
                            + " already used in " + remoteSystem.getTitle() + ";</br>");
                }
            }
        }
        else{
            throw new RemoteSystemIntegrationException("Config can't be parsed");
        }
        return remoteSystem;
    }

    /**
     * Creates and saves a remote system with empty config and repository
     */
    public static RemoteSystem createEmpty(User actor, RemoteSystemToken token, String repoFullName, Engine engine) {
        // Repository and config are empty strings, so validateMinimum is expected to reject this
        // system until a config is supplied.
        RemoteSystem remoteSystem = engine.remoteSystemCreate(actor, token.name(), repoFullName, "", "", token.getType().name());
        remoteSystem.save(true);
        return remoteSystem;
    }

    /**
     * The instanceof order matters: a config that is a TestConnectionConfig tests itself even if
     * it is also a PR or work-item config. A null or unmatched config gives an empty list, and
     * only RemoteSystemIntegrationException is turned into an error.
     */
    public static List<String> testConnection(RemoteSystem remoteSystem){
        List<String> errors = new ArrayList<>();
        try {
            RemoteSystemConfig config = remoteSystem.getJsonConfig();
            if (config instanceof TestConnectionConfig) {
                errors.addAll(((TestConnectionConfig) config).testConnection());
            } else if (config instanceof PrRemoteSystemConfig) {
                errors.addAll(remoteSystem.getService().testConnection());
            } else if (config instanceof WorkItemRemoteSystemConfig) {
                errors.addAll(remoteSystem.getWorkitemProcessor().testConnection());
            }
        }catch (RemoteSystemIntegrationException e){
            errors.add(e.getMessage());
        }
        return errors;
    }

    /**
     * The system itself is removed from the matches so re-saving an existing system does not flag
     * it; only the first remaining duplicate is named. The fallback message is null, so only
     * RemoteSystemInformationException yields a readable error.
     */
    public static List<String> findDuplicateRemoteSystem(RemoteSystem remoteSystem){
        return lambdaWrapper((target)->{
            List<RemoteSystem> duplicates = RemoteSystemUtil.findDuplicates(remoteSystem.getToken(), remoteSystem.getJsonConfig(), remoteSystem.getEngine());
            duplicates.remove(remoteSystem);
            if (!duplicates.isEmpty()) {
                throw new RemoteSystemInformationException("Remote system can't be saved; specified repository "
                        + duplicates.get(0).getJsonConfig().getRepoUri()
                        + " already used in "
                        + duplicates.get(0).getTitle());
            }
        }, null, remoteSystem);
    }

    /**
     * The host is queried only when every field validates; any Throwable is logged and reported
     * the same as a missing webhook.
     */
    public static String getWebhookStatus(RemoteSystem remoteSystem) {
        RemoteSystemConfig config = remoteSystem.getJsonConfig();
        RemoteSystemWebhook webhook = null;
        try {
            if (config != null && config.validateFields().isEmpty()) {
                webhook = remoteSystem.getService().getWebhook();
            }
        } catch (Throwable e) {
            log.error(e.getMessage(), e);
        }
        if (webhook != null) {
            return webhook.isActive() ? "Up and running" : "Webhook is inactive";
        } else {
            return "Webhook is absent";
        }
    }

    /**
     * Sync runs only when both the global setting and the system's own flag are on; turning off
     * either one disables the groups already synced by this system.
     */
    private static void updateGroupSync(RemoteSystem remoteSystem) throws IOException {
        if (remoteSystem.appliesGroupSync()) {
            SyncGroupsConfig config = (SyncGroupsConfig) remoteSystem.getJsonConfig();
            RemoteSystemService service = remoteSystem.getService();
            boolean globalSyncEnabled = remoteSystem.getEngine().getSystemGlobals().getRemoteSystemGroupsSyncEnabled();
            if (globalSyncEnabled && config.isSyncGroups()) {
                service.syncGroups();
            } else {
                service.disableSyncedGroups(remoteSystem);
            }
        }
    }

    /**
     * Unlike updateGroupSync this only ever syncs and never disables groups when sync is off.
     */
    public static void syncGroups(RemoteSystem remoteSystem) throws IOException {
        boolean globalSyncEnabled = remoteSystem.getEngine().getSystemGlobals().getRemoteSystemGroupsSyncEnabled();
        if (globalSyncEnabled && remoteSystem.appliesGroupSync()) {
            remoteSystem.getService().syncGroups();
        }
    }

    private static void disableGroupSync(RemoteSystem remoteSystem) throws RemoteSystemIntegrationException {
        if (remoteSystem.appliesGroupSync()) {
            remoteSystem.getService().disableSyncedGroups(remoteSystem);
        }
    }

    /**
     * Callers must first check appliesStatusCheck, since the service and config are cast without
     * checking.
     */
    private static void enableStatusCheck(RemoteSystem remoteSystem) throws IOException {
        StatusCheckRequiredService service = (StatusCheckRequiredService) remoteSystem.getService();
        StatusCheckRequiredConfig config = (StatusCheckRequiredConfig) remoteSystem.getJsonConfig();
        service.enableRequiredStatusCheck(config.getBranches());
    }

    private static void disableStatusCheck(RemoteSystem remoteSystem) throws IOException {
        if (remoteSystem.appliesStatusCheck()) {
            StatusCheckRequiredService service = (StatusCheckRequiredService) remoteSystem.getService();
            // The single "*" pattern is passed so the requirement is lifted from all branches,
            // whatever branches were configured.
            service.disableRequiredStatusCheck(Collections.singletonList("*"));
        }
    }

    private static void updateStatusChecks(RemoteSystem remoteSystem) throws IOException {
        if (remoteSystem.appliesStatusCheck()) {
            StatusCheckRequiredConfig config = (StatusCheckRequiredConfig) remoteSystem.getJsonConfig();
            if (config.isStatusCheckRequired()) {
                enableStatusCheck(remoteSystem);
            } else {
                disableStatusCheck(remoteSystem);
            }
        }
    }

    /**
     * The config check runs for every type, while only pull-request systems have a webhook
     * created.
     */
    private static void createWebhooks(RemoteSystem remoteSystem) throws IOException {
        allowedToCreateWebhooks(remoteSystem);
        if (RemoteSystemType.isPullRequest(remoteSystem.getType())) {
            remoteSystem.getService().createWebhook();
        }
    }

    private static void allowedToCreateWebhooks(RemoteSystem remoteSystem) throws RemoteSystemIntegrationException {
        if (remoteSystem.getJsonConfig() == null) {
            throw new RemoteSystemInformationException("Configuration should be saved before updating webhook");
        }
    }

    private static void removeWebhooks(RemoteSystem remoteSystem) throws IOException {
        allowedToCreateWebhooks(remoteSystem);
        if (RemoteSystemType.isPullRequest(remoteSystem.getType())) {
            remoteSystem.getService().deleteWebhook();
        }
    }

    /**
     * Old webhooks are removed before new ones are created, so a changed config replaces the hook;
     * if removal throws, no new hook is created.
     */
    public static List<String> updateWebhooks(RemoteSystem remoteSystem) {
        return lambdaWrapper((target)->{
            String errors = target.getJsonConfig().validateMinimum();
            if(!errors.isEmpty()) {
                throw new RemoteSystemInformationException(errors);
            }
            removeWebhooks(target);
            createWebhooks(target);
        }, "Webhooks can't be updated", remoteSystem);
    }


    /**
     * The cache restart applies to the whole engine, not to this system only, and runs only for
     * systems that initialize it.
     */
    private static void restartCache(RemoteSystem remoteSystem) {
        if (remoteSystem.initializesCache()) {
            RemoteSystemApiService.restartCache(remoteSystem.getEngine());
        }
    }

    /**
     * Polling is restarted only for systems whose token string equals the GitHub polling token
     * title and whose integration is enabled.
     */
    private static void restartGitHubPolling(RemoteSystem remoteSystem){
        if(RemoteSystemToken.GITHUB_POLLING.getTitle().equals(remoteSystem.getToken())
                && remoteSystem.isIntegrationEnabled()){
            GitHubPollingService.restart(remoteSystem);
        }
    }

    private static List<String> wrapUpdateGroupSync(RemoteSystem remoteSystem) {
        return lambdaWrapper(RemoteSystemLifecycleManager::updateGroupSync, "Groups could not be synchronized", remoteSystem);
    }

    private static List<String> wrapDisableGroupSync(RemoteSystem remoteSystem) {
        return lambdaWrapper(RemoteSystemLifecycleManager::disableGroupSync, "Can't disable group sync", remoteSystem);
    }

    private static List<String> wrapDisableStatusCheck(RemoteSystem remoteSystem) {
        // The fallback messages are built from the title before the action runs and end with an
        // HTML line break for display.
        return lambdaWrapper(RemoteSystemLifecycleManager::disableStatusCheck, "Could not disable status check for " + remoteSystem.getTitle() + ";</br>", remoteSystem);
    }

    private static List<String> wrapUpdateStatusChecks(RemoteSystem remoteSystem) {
        return lambdaWrapper(RemoteSystemLifecycleManager::updateStatusChecks,
                "Cannot set status checks for " + remoteSystem.getTitle() + ";</br>", remoteSystem);
    }

    private static List<String> wrapRemoveWebhooks(RemoteSystem remoteSystem) {
        return lambdaWrapper(RemoteSystemLifecycleManager::removeWebhooks,
                "Cannot remove webhook for " + remoteSystem.getTitle() + " - user do not have permission;</br>", remoteSystem);
    }

    private static List<String> wrapUpdateWebhooks(RemoteSystem remoteSystem) {
        return lambdaWrapper(RemoteSystemLifecycleManager::updateWebhooks,
                "Cannot configure webhook for " + remoteSystem.getTitle() + ";</br>", remoteSystem);
    }

    /**
     * Not wrapped in lambdaWrapper, so an exception from the cache restart reaches the caller; the
     * returned list is always empty.
     */
    private static List<String> wrapRestartCache(RemoteSystem remoteSystem){
        restartCache(remoteSystem);
        return Collections.emptyList();
    }

    /**
     * Lets methods that throw IOException be passed as method references, which a plain Consumer
     * would not allow.
     */
    @FunctionalInterface
    interface CheckedFunction2El<T> {
        void apply(T t) throws IOException;
    }

    /**
     * Any Exception becomes one error: a RemoteSystemInformationException keeps its own message,
     * any other type is replaced by the fixed message given. No exception gives an empty list.
     */
    private static List<String> lambdaWrapper(CheckedFunction2El<RemoteSystem> checkedFunction,
                                              String exceptionProcessingMessage, RemoteSystem remoteSystem) {
        try {
            checkedFunction.apply(remoteSystem);
        } catch (Exception e) {
            return e instanceof RemoteSystemInformationException
                    ? Collections.singletonList(e.getMessage())
                    : Collections.singletonList(exceptionProcessingMessage);
        }
        return Collections.emptyList();
    }

}
