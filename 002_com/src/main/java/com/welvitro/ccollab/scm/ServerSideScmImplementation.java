/*
 * Wraps a server-side SCM back end and drives the configuration form for one SCM system.
 * createClientConfigurationForm builds a ClientConfigurationForm from the option properties
 * registered for that system with server affinity, applies system-property overrides, then lets
 * the back end add its own fields. After the form validates,
 * copyClientConfigurationFieldsIntoScmConfig reapplies the overrides, converts the inputs into
 * fresh ScmOptions and stores them, plus title and flags, on the config. checkAccessPermission
 * consults ScmAccessPermissionCache before asking the SCM system and records a token after a
 * successful check. The inner form class uses the enclosing instance's back end and SCM system, so
 * each form is tied to the implementation that created it.
 */
package com.welvitro.ccollab.scm;

import com.welvitro.annotations.Immutable;
import com.welvitro.annotations.Mutable;
import com.welvitro.annotations.NotThreadSafe;
import com.welvitro.annotations.ThreadSafe;
import com.welvitro.beans.GlobalOptions;
import com.welvitro.beans.ISettableGlobalOptions;
import com.welvitro.beans.ISettableScmOptions;
import com.welvitro.beans.NullAskUser;
import com.welvitro.beans.ScmOptions;
import com.welvitro.beans.ValidateBean;
import com.welvitro.beans.ValidateBeanConversionException;
import com.welvitro.beans.ValidateBeanUtils;
import com.welvitro.beans.ValidateBeanUtils.ValidateBeanProperty;
import com.welvitro.ccollab.datamodel.IScmConfigInfo;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.ScmConfig;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.webframework.FormContainer;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.html.beans.IBeanFormConnector;
import com.welvitro.html.beans.ValidateBeanHtmlUtils;
import com.welvitro.html.form.Form;
import com.welvitro.html.form.IFormInput;
import com.welvitro.html.form.InputBoolean;
import com.welvitro.html.form.InputButton;
import com.welvitro.html.form.InputText;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.ScmAccessControlException;
import com.welvitro.scm.ScmConfigurationException;
import com.welvitro.scm.ScmUtils;
import com.welvitro.scm.impl.none.NoneSystem;

import java.net.InetAddress;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * This class provides support for running source code management related operations
 * on the server side.
 */
@ThreadSafe
@Immutable
public final class ServerSideScmImplementation {
    private static final Log log = LogFactory.getLog(ServerSideScmImplementation.class);

    /**
     * The only instance state; it supplies the SCM system and the hooks that add fields to,
     * validate and enhance options from the form.
     */
    private final IServerSideScmBackEnd backend;

    /**
     * Input names shared by the form constructor and copyClientConfigurationFieldsIntoScmConfig;
     * they are also the suffix of the override system-property keys.
     */
    private static final String FORM_INPUT_TITLE = "configTitle";
    private static final String FORM_ALLOW_ATTACH_FROM_SERVER = "configAllowAttachFromServer";
    static final String FORM_ENFORCE_ACCESS_PERMISSION = "configEnforceAccessPermission";

    public ServerSideScmImplementation(IServerSideScmBackEnd backend) {
        // Validate.notNull throws IllegalArgumentException, so a null back end fails at
        // construction rather than on first use.
        Validate.notNull(backend);
        this.backend = backend;
    }

    public IScmSystem getScmSystem() {
        return backend.getScmSystem();
    }

    /**
     * Creates a new configuration form based on the given form name and configuration.
     *
     * @param formName the form name
     * @param existingConfig the configuration to create a form for, or null to use defaults
     * @return the new form object
     */
    public ClientConfigurationForm createClientConfigurationForm(String formName, IScmConfigInfo existingConfig) {
        ScmOptions defaultValues;
        // Initial field values come from the existing configuration, or from a fresh ScmOptions
        // when none is given.
        if (existingConfig != null) {
            defaultValues = existingConfig.getConfiguration();
        } else {
            defaultValues = new ScmOptions();
        }

        ClientConfigurationForm form = new ClientConfigurationForm(formName, existingConfig);

        for (ValidateBeanProperty<ScmOptions> property : getScmConfigurationProperties()) {
            // Undocumented options and options without server affinity never get an input, so they
            // cannot be set through this form.
            if (property.isUndocumented() || !property.hasAffinity(ValidateBean.ClientAffinity.Client.SERVER))
                continue;

            IBeanFormConnector connector = ValidateBeanHtmlUtils.getBeanFormConnector(property);
            IFormInput input = connector.createFormInput(property, ValidateBeanUtils.get(property, defaultValues));
            form.addInput(input);
        }

        // Overrides run before the back end adds its fields, so fields added by
        // enhanceClientConfigurationFields are not touched by this pass.
        updateFormWithOverrides(form);

        backend.enhanceClientConfigurationFields(form);

        return form;
    }

    /**
     * Copies the standard options from the given form into the given configuration object.
     *
     * @param form the form
     * @param config  the configuration object (whose dynamic options will be replaced)
     */
    public void copyClientConfigurationFieldsIntoScmConfig(ClientConfigurationForm form, IScmConfigInfo config) {
        Validate.notNull(form);
        Validate.notNull(config);

        // A fresh options object means the config's previous dynamic options are replaced
        // wholesale, not merged.
        ScmOptions options = new ScmOptions();
        try {
            // Reapplying overrides here makes the system-property value win over whatever was
            // submitted for an overridden input.
            updateFormWithOverrides(form);
            
            ValidateBeanHtmlUtils.setBeanFromForm(form, options);

            backend.enhanceScmOptions(options);
        } catch (ValidateBeanConversionException e) {
            // A conversion failure at this point means validate was not run or did not pass, so it
            // is reported as a programming error.
            throw new IllegalStateException("Form was not validated: " + e.getMessage(), e);
        }

        // Title and attach flag exist only for non-templates, and the cast assumes every
        // non-template config is a ScmConfig; the attach input is read only for changelist SCMs,
        // matching when the form created it.
        if (!config.isTemplate()) {
            ((ScmConfig)config).setTitle(form.getInputByName(FORM_INPUT_TITLE).getValue());
            if (ScmUtils.CHANGELIST_SCMS.contains(config.getScmSystem())){
                ((ScmConfig)config).setAllowAttachFromServer(((InputBoolean)form.getInputByName(FORM_ALLOW_ATTACH_FROM_SERVER)).getValueBoolean());
            }
        }
        config.setConfiguration(options);

        // The input is absent when the product lacks the feature or the SCM cannot check
        // permissions; the config's existing flag is then left as it was.
        final IFormInput enforceAccessPermission = form.getInputByName(FORM_ENFORCE_ACCESS_PERMISSION);
        if (enforceAccessPermission != null) {
            config.setEnforceAccessPermission(((InputBoolean)enforceAccessPermission).getValueBoolean());
        }
    }

    /**
     * The key is "com.welvitro.override." plus the input name, e.g.
     * "com.welvitro.override.configTitle" for the title field.
     */
    public void updateFormWithOverrides(ClientConfigurationForm form) {
        // Each input with a matching system property takes that value and becomes read-only;
        // inputs without one are untouched, so calling this twice gives the same result.
        for (IFormInput input : form.getInputs(true)) {
            String override = System.getProperty("com.welvitro.override." + input.getName());
            if (override != null) {
                input.setValue(override);
                input.setReadOnly(true);
            }
        }
    }

    /**
     * Static and stateless: debug output follows this class's logger level, and the no-browser and
     * non-interactive flags keep server-side SCM operations from prompting or opening a browser.
     */
    public static ISettableGlobalOptions createGlobalOptions() {
        GlobalOptions options = new GlobalOptions();
        options.setDebug(log.isDebugEnabled());
        options.setNoBrowser(true);
        options.setNonInteractive(true);
        return options;
    }

    public ISettableScmOptions createScmOptions(ScmConfig config) {
        if (config != null) {
            // A config for a different SCM system fails with IllegalArgumentException, with the
            // given token appended to the message.
            Validate.isTrue(config.getScmSystem().getToken().equals(getScmSystem().getToken()), "SCM system mismatch; was given: ", config.getScmSystem().getToken());
        } else {
            // A null config is accepted only when this implementation serves NoneSystem.INSTANCE.
            Validate.isTrue(getScmSystem().equals(NoneSystem.INSTANCE));
        }

        return (config == null) ? new ScmOptions() : config.getConfiguration();
    }

    private Set<ValidateBeanProperty<ScmOptions>> getScmConfigurationProperties() {
        // Properties are registered per SCM system; the raw cast narrows the map's value to
        // ScmOptions properties.
        Set<ValidateBeanProperty<ScmOptions>> properties = (Set) ValidateBeanUtils.getValidateBeanPropertiesByScm(ScmOptions.class).get(getScmSystem());
        // A system with no registered properties gets an empty set, so its form holds only the
        // fixed inputs.
        if (properties == null) {
            properties = new TreeSet<ValidateBeanProperty<ScmOptions>>();
        }
        return properties;
    }

    /**
     * Returns silently when the edition lacks the feature or the SCM cannot check permissions. On
     * a cache miss the SCM check uses the user's login as the SCM user name, with no prompting and
     * no progress reporting. It throws on denial, so a cache token is added only after the check
     * returns normally.
     */
    public void checkAccessPermission(ScmConfig config, String depotPath, User user, InetAddress host) throws ScmCommunicationException, ScmAccessControlException, ScmConfigurationException {
        // Exit if the product edition we're running
        // doesn't have the access permission check feature.
        if (!Product.getFeatures().canRestrictAccessToReviewContent())
            return;

        final IScmSystem scmSystem = config.getScmSystem();
        if (!scmSystem.supportsCheckingAccessPermission()) {
            return;
        }
        if (!ScmAccessPermissionCache.hasAccess(config, depotPath, user, host)) {
            final String scmUser = user.getLogin();
            scmSystem.checkAccessPermission(createScmOptions(config), NullAskUser.INSTANCE, depotPath, scmUser, host, new NullProgressMonitor());
            ScmAccessPermissionCache.addAccessToken(config, depotPath, user, host);
        }
    }

    /**
     * Non-static inner class whose constructor and validate read the enclosing instance's SCM
     * system and back end. Non-templates get a title, an attach flag for changelist SCMs and a
     * test-connection button; the enforce flag appears whenever the feature is supported.
     */
    @NotThreadSafe
    @Mutable
    public class ClientConfigurationForm extends Form {
        private final boolean template;
        private final InputText inputTitle;
        final InputBoolean allowAttachFromServer;
        /**
         * Left null when the feature is unavailable, so getEnforceAccessPermission may return
         * null.
         */
        private InputBoolean enforceAccessPermission;
        private final InputButton inputTestConnection; // null for templates

        /**
         * existingConfigInfo may be null for defaults. A non-null non-template must be a ScmConfig,
         * because its title and attach flag are read through that cast.
         */
        private ClientConfigurationForm(String formName, IScmConfigInfo existingConfigInfo) {
            super(formName);

            // A null config counts as a non-template, so defaults get the full non-template input
            // set.
            template = existingConfigInfo != null && existingConfigInfo.isTemplate();

            if (!isTemplate()) {
                inputTitle = new InputText();
                inputTitle.setName(FORM_INPUT_TITLE);
                // A minimum length of 1 makes an empty title a validation error.
                inputTitle.setMinLength(1);
                inputTitle.setTitle("Title");
                inputTitle.setDefaultValue(existingConfigInfo != null ? ((ScmConfig) existingConfigInfo).getTitle() : null);
                addInput(inputTitle);
                // The SCM comes from the existing config when there is one, otherwise from this
                // implementation.
                if (ScmUtils.CHANGELIST_SCMS.contains(existingConfigInfo != null ? existingConfigInfo.getScmSystem() : getScmSystem())) {
                    allowAttachFromServer = new InputBoolean("Disabled", "Enabled");
                    allowAttachFromServer.setName(FORM_ALLOW_ATTACH_FROM_SERVER);
                    allowAttachFromServer.setTitle("Attach changelists from browser");
                    allowAttachFromServer.setEncodedHelpDoc("Allow users to attach committed changelists from this server to a review directly from the Web UI, without having to install any client programs.");
                    // New configurations start with attaching from the browser disabled.
                    allowAttachFromServer.setDefaultValue(existingConfigInfo != null && ((ScmConfig) existingConfigInfo).isAllowAttachFromServer());
                    addInput(allowAttachFromServer);
                }
                else {
                    allowAttachFromServer = null;
                }
            } else {
                inputTitle = null;
                allowAttachFromServer = null;
            }

            // The same condition decides whether copyClientConfigurationFieldsIntoScmConfig finds
            // this input by name.
            if (Product.getFeatures().canRestrictAccessToReviewContent() && getScmSystem().supportsCheckingAccessPermission()) {
                enforceAccessPermission = new InputBoolean("No", "Yes");
                enforceAccessPermission.setName(FORM_ENFORCE_ACCESS_PERMISSION);
                enforceAccessPermission.setTitle("Enforce Access Permission");
                enforceAccessPermission.setEncodedHelpDoc("Check access permission with version control server when a user tries to access the content of a managed file.");
                enforceAccessPermission.setDefaultValue(existingConfigInfo != null && existingConfigInfo.isEnforceAccessPermission());
                addInput(enforceAccessPermission);
            }

            if (!isTemplate()) {
                inputTestConnection = new InputButton();
                inputTestConnection.setName("testConnection");
                inputTestConnection.setTitle("Test Connection");
                // Registered as a submit so isTestConnection can tell whether this button sent the
                // form.
                addSubmit(inputTestConnection);
            } else {
                inputTestConnection = null;
            }
        }

        @Override
        public void validate(FormContainer container) {
            // Base-form checks run first, so conversion and back-end checks run only on input that
            // already passed them.
            super.validate(container);

            //  Avoid proceeding if already found problems

            if (hasValidationErrors())
                return;

            // Converts into a throwaway ScmOptions only to surface conversion errors. They are
            // reported against the whole form, and backend checks run only if conversion succeeds.
            try {
                ValidateBeanHtmlUtils.setBeanFromForm(this, new ScmOptions());
            } catch (ValidateBeanConversionException e) {
                registerValidationError(container, null, e.getMessage());
                return;
            }

            // A null result means the back end accepts the fields; otherwise its message becomes a
            // form-wide error.
            String error = backend.validateClientConfigurationFields(this);
            if (error != null) {
                registerValidationError(container, null, error);
            }
        }

        public InputBoolean getEnforceAccessPermission() {
            return enforceAccessPermission;
        }

        public boolean isTemplate() {
            return template;
        }

        public boolean isTestConnection() {
            // Checking isTemplate first avoids reading inputTestConnection, which is null for
            // templates.
            return !isTemplate() && inputTestConnection.wasClicked();
        }
    }

}
