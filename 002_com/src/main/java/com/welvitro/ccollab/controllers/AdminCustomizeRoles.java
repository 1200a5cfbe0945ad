/*
 * Administrators use this wizard page to create or edit a set of four review roles. doInit loads
 * the roles and builds one form, keeping one column of inputs per role in parallel arrays indexed
 * the same way as the roles list. For a new set the roles are null placeholders; otherwise they
 * are the named template or the standard one. After the form is filled, doAdminPageLoad reads the
 * hidden action field and calls doCreate or doEdit. Each of these first runs validateForm, then
 * builds or updates Role objects and saves them. print shows the template table, when several role
 * sets are supported, and then the form, which it hides after a successful save through the shared
 * formComplete flag.
 */
package com.welvitro.ccollab.controllers;

import com.google.common.collect.Lists;
import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.ReviewTemplate;
import com.welvitro.ccollab.datamodel.Role;
import com.welvitro.ccollab.html.CommonHtml;
import com.welvitro.ccollab.html.IconImage;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.ccollab.webframework.Wizard;
import com.welvitro.html.ActionBase;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.IAction;
import com.welvitro.html.form.Form;
import com.welvitro.html.form.IFormInput;
import com.welvitro.html.form.InputBoolean;
import com.welvitro.html.form.InputHidden;
import com.welvitro.html.form.InputInteger;
import com.welvitro.html.form.InputSelect;
import com.welvitro.html.form.InputText;
import com.welvitro.html.form.InputTextArea;
import com.welvitro.html.table.DataColumn;
import com.welvitro.html.table.DataColumnAction;
import com.welvitro.html.table.DataTable;
import org.apache.commons.lang3.ArrayUtils;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.owasp.esapi.ESAPI;

/**
 * Allow admins to customize role titles and descriptions.
 *
 */
public class AdminCustomizeRoles extends AbstractAdminWizardPage {
    private static final Log log = LogFactory.getLog(AdminCustomizeRoles.class);
    /**
     * Name of the template being edited. It stays null when creating a new configuration, and the
     * null checks on it in doInit, doEdit, validateForm and print depend on that.
     */
    private String rolesName;
    /**
     * True when the request's action parameter is "new". doInit recomputes it on every call, even
     * though the roles list is loaded only once.
     */
    private boolean isCreateNew;
    /**
     * Set by doCreate or doEdit after a save. When several role sets are supported, print then
     * shows only the template table and no longer the form.
     */
    private boolean formComplete = false;
    /**
     * Upper bound applied to all three per-role integer inputs. It also matches the 999 default
     * maximum that new roles receive.
     */
    private static final int MAX_NUM_PER_ROLE = 999;

    /**
     * One entry per form column: index k lines up with every input array below and with
     * ROLE_SYSTEM_NAMES[k]. Entries are null placeholders until doCreate replaces them with saved
     * roles.
     */
    private List<Role> roles;

    private Form formRoleDetails;
    private InputText configurationTitle;
    /**
     * All input arrays are sized to roles.size() in doInit. Element k edits roles.get(k), so code
     * that loops over roles may index any of them with the same k.
     */
    private InputText[] roleTitle;
    private InputTextArea[] roleDescription;
    private InputSelect<Role.DefectPrivilege>[] roleCanFixOwnDefect;
    private InputSelect<Role.DefectPrivilege>[] roleCanFixOtherDefect;
    private InputBoolean[] roleCanFinishReview;
    private InputBoolean[] rolePhaseWaitsFor;
    private InputBoolean[] roleForcedToReadAllComments;
    private InputBoolean[] roleAllowedToModifyReview;
    private InputBoolean[] roleElectronicSignature;
    private InputInteger[] roleMinRequired;
    private InputInteger[] roleMaxRequired;
    private InputInteger[] roleMinNumberRequiredToFinish;

    @Override
    public String getPageTitle() {
        return "Roles";
    }

    @Override
    public IconImage getIcon() {
        return IconImage.WORKFLOW;
    }

    @Override
    public String getHelpContextToken() {
        return "admin-roles";
    }

    @Override
    public void doInit() {
        super.doInit();

        isCreateNew = "new".equals(getRequest().getParameter("action"));

        // Roles load only while the field is null, so a later doInit call keeps the same list,
        // including roles that doCreate has already stored.
        if (roles == null) {
            if (isCreateNew) {
                // Four nulls, one for each entry of ROLE_SYSTEM_NAMES. Every later null check
                // reads a null entry as a role that does not exist yet and uses the built-in
                // defaults for it.
                roles = Lists.newArrayList((Role) null, null, null, null);
            } else {
                rolesName = getRequest().getParameter("template");
                // A missing or blank template parameter falls back to the engine's standard role
                // template, so single-set products reach the standard roles without a parameter.
                if (StringUtils.isBlank(rolesName)) {
                    rolesName = getEngine().roleStandardTemplateName(); // Default to standard roles
                }
                roles = getEngine().rolesFind(rolesName, false);
            }
        }



        log.debug("doInit:");
        // The form and every input are rebuilt on each doInit call, so the arrays always match the
        // current size of roles.
        formRoleDetails = new Form();
        formRoleDetails.setName("customRoles");
        formRoleDetails.setSubmitTitle("Save");
        formRoleDetails.setEncodedSubTitle("Configure role-based workflow in detail using the form below." +
                ("<br>To disable a role: Use a blank title."));
        addForm(formRoleDetails);

        // configurationTitle exists only when the product supports multiple workflows. Elsewhere,
        // a null configurationTitle is how the code tells that multiple role sets are unsupported.
        if (getSupportsMultipleRoleSets()) {
            configurationTitle = new InputText();
            configurationTitle.setName("configurationTitle");
            configurationTitle.setTitle("Configuration Title");
            // A new configuration has no rolesName, so its name box starts with the text "New
            // Template".
            configurationTitle.setDefaultValue(rolesName == null ? "New Template" : rolesName);
            configurationTitle.setMinLength(2);
            configurationTitle.setMaxLength(32);
            configurationTitle.setEncodedHelpDoc("Descriptive name of this set of roles.");
            formRoleDetails.addInput(configurationTitle);
        }

        final int numRoles = roles.size();
        roleTitle = new InputText[numRoles];
        roleDescription = new InputTextArea[numRoles];
        roleCanFixOwnDefect = new InputSelect[numRoles];
        roleCanFixOtherDefect = new InputSelect[numRoles];
        roleCanFinishReview = new InputBoolean[numRoles];
        rolePhaseWaitsFor = new InputBoolean[numRoles];
        roleForcedToReadAllComments = new InputBoolean[numRoles];
        roleAllowedToModifyReview = new InputBoolean[numRoles];
        roleElectronicSignature = new InputBoolean[numRoles];
        roleMinRequired = new InputInteger[numRoles];
        roleMaxRequired = new InputInteger[numRoles];
        roleMinNumberRequiredToFinish = new InputInteger[numRoles];
        for (int k = 0; k < numRoles; k++) {
            final Role role = roles.get(k);
            // Input names end with the role's id for stored roles and with the column index for
            // placeholders. For example, a new set's third column gets "title2", while a stored
            // role with id 17 gets "title17".
            final String roleId = (role == null) ? Integer.toString(k) : role.getId().toString();

            roleTitle[k] = new InputText();
            roleTitle[k].setName("title" + roleId);
            roleTitle[k].setTitle("Title");
            // The title is never made read-only, even for disabled roles. A non-blank title is how
            // a disabled role is enabled again, while the other inputs of a disabled role are
            // locked below.
            roleTitle[k].setDefaultValue(role == null ? "" : role.getDisplayName());
            roleTitle[k].setMaxLength(32);
            roleTitle[k].setEncodedHelpDoc("Title that will be displayed everywhere else." +
                  "<br><b>A blank title disables the role.</b>");
            configureTextInput(roleTitle[k]);
            formRoleDetails.addInput(roleTitle[k]);

            roleDescription[k] = new InputTextArea();
            roleDescription[k].setName("desc"+roleId);
            roleDescription[k].setTitle("Role Description");
            roleDescription[k].setDefaultValue(role == null ? "" : role.getDescription());
            // Every other input of an existing disabled role is read-only. Placeholders stay
            // editable.
            roleDescription[k].setReadOnly(role == null ? false : !role.isEnabled());
            roleDescription[k].setMaxLength(255);
            roleDescription[k].setNumRows(5);
            roleDescription[k].setEncodedHelpDoc("Description that will be shown in on-line help documentation.");
            configureTextInput(roleDescription[k]);
            formRoleDetails.addInput(roleDescription[k]);

            roleCanFixOwnDefect[k] = new InputSelect<Role.DefectPrivilege>();
            roleCanFixOwnDefect[k].setName("canMarkOwnDefectFixed" + roleId);
            roleCanFixOwnDefect[k].setTitle("Can change own defects");
            roleCanFixOwnDefect[k].addItems(Role.DefectPrivilege.values());
            String htmlHelpDoc = "Should this role be allowed to verify fixed, edit, or delete defects " +
                    "<b>they created</b>?" +
                    "<br>Regardless of this setting, administrators can always fix, edit, and delete defects.";
            roleCanFixOwnDefect[k].setEncodedHelpDoc(htmlHelpDoc);
            // Placeholders default to the DELETE privilege for own defects, and also for other
            // users' defects below.
            roleCanFixOwnDefect[k].setDefaultValue(role == null ? Role.DefectPrivilege.DELETE : role.getOwnDefectPrivileges());
            roleCanFixOwnDefect[k].setReadOnly(role == null ? false : !role.isEnabled());
            roleCanFixOwnDefect[k].setHorizontalPadding(false);
            formRoleDetails.addInput(roleCanFixOwnDefect[k]);

            roleCanFixOtherDefect[k] = new InputSelect<Role.DefectPrivilege>();
            roleCanFixOtherDefect[k].setName("canMarkOtherDefectFixed" + roleId);
            roleCanFixOtherDefect[k].setTitle("Can change other users' defects");
            roleCanFixOtherDefect[k].addItems(Role.DefectPrivilege.values());
            String htmlHelpDoc1 = "Should this role be allowed to verify fixed, edit, or delete defects " +
                    "<b>created by other users</b>?" +
                    "<br>Regardless of this setting, administrators can always fix, edit, and delete defects.";
            roleCanFixOtherDefect[k].setEncodedHelpDoc(htmlHelpDoc1);
            roleCanFixOtherDefect[k].setDefaultValue(role == null ? Role.DefectPrivilege.DELETE : role.getOtherDefectPrivileges());
            roleCanFixOtherDefect[k].setReadOnly(role == null ? false : !role.isEnabled());
            roleCanFixOtherDefect[k].setHorizontalPadding(false);
            formRoleDetails.addInput(roleCanFixOtherDefect[k]);

            roleCanFinishReview[k] = new InputBoolean("No", "Yes");
            roleCanFinishReview[k].setName("roleCanFinishReview" + roleId);
            roleCanFinishReview[k].setTitle("Marks reviews \"finished\"");
            roleCanFinishReview[k].setEncodedHelpDoc(
                    "Should this role be required to indicate when the review is \"finished\"?" +
                            "<br>Participants who have marked a review \"finished\" show up to other participants " +
                            "with \"Approved\" in the State column of the Participants section on the row " +
                            "corresponding to their name." +
                            "<br>This should be enabled for roles who have an obligation to do something in the " +
                            "review, e.g. open defects or make comments.");
            roleCanFinishReview[k].setDefaultValue(role == null ? false : role.isAllowedToFinishReviews());
            roleCanFinishReview[k].setReadOnly(role == null ? false : !role.isEnabled());
            formRoleDetails.addInput(roleCanFinishReview[k]);

            rolePhaseWaitsFor[k] = new InputBoolean("No", "Yes");
            rolePhaseWaitsFor[k].setName("rolePhaseWaitsFor" + roleId);
            rolePhaseWaitsFor[k].setTitle("Phase-change waits for \"finished\"");
            rolePhaseWaitsFor[k].setEncodedHelpDoc(
                    "Should a review be \"complete\" only when this participant has marked the review \"finished?\"" +
                            "<br>This determines which roles have the control to say \"this review is finished,\" " +
                            "either because there are no defects or because enough defects have been found to " +
                            "continue the review only when the author has addressed the defects." +
                            "<br><br><b>At least one role must have this ability.</b>  Otherwise reviews could never " +
                            "advance from the \"Inspect\" phase to the \"Fix Defects\" or \"Finished\" phases." +
                            "<br><br>If this is enabled, the " +
                            "`<code>" + ESAPI.encoder().encodeForHTML(roleCanFinishReview[k].getTitle()) + "</code>` " +
                            "option must also be enabled.");
            rolePhaseWaitsFor[k].setDefaultValue(role == null ? false : role.isRequiredToFinishReviews());
            rolePhaseWaitsFor[k].setReadOnly(role == null ? false : !role.isEnabled());
            formRoleDetails.addInput(rolePhaseWaitsFor[k]);

            roleForcedToReadAllComments[k] = new InputBoolean("No", "Yes");
            roleForcedToReadAllComments[k].setName("roleForcedToReadAllComments" + roleId);
            roleForcedToReadAllComments[k].setTitle("Required to read all comments");
            roleForcedToReadAllComments[k].setEncodedHelpDoc(
                    "Are users in this role required to read all comments?" +
                            "<br>Typically, participants collaborate and discuss potential issues, " +
                            "so they are required to read each other's comments. " +
                            " However, some workflows have each participant work independently. " +
                            " If this option is set to \"Yes\", participants in this role will be required to mark " +
                            "comments read before finishing.");
            // Only placeholder columns whose index modulo 4 is 1 default to Yes. With the four
            // system names, k=1 (Author) gives Yes, while k=0, 2 and 3 give No.
            roleForcedToReadAllComments[k].setDefaultValue(role == null ? ((k % 4) == 1) : role.forcedToReadAllComments());
            roleForcedToReadAllComments[k].setReadOnly(role == null ? false : !role.isEnabled());
            formRoleDetails.addInput(roleForcedToReadAllComments[k]);

            roleAllowedToModifyReview[k] = new InputBoolean("No", "Yes");
            roleAllowedToModifyReview[k].setName("roleAllowedToModifyReview" + roleId);
            roleAllowedToModifyReview[k].setTitle("Allowed to modify review General Information");
            roleAllowedToModifyReview[k].setEncodedHelpDoc(
                    "Should this role be allowed to modify the General Information for a review?");
            roleAllowedToModifyReview[k].setDefaultValue(role == null ? true : role.isAllowedToModifyReviews());
            roleAllowedToModifyReview[k].setReadOnly(role == null ? false : !role.isEnabled());
            formRoleDetails.addInput(roleAllowedToModifyReview[k]);

            roleElectronicSignature[k] = new InputBoolean("No", "Yes");
            roleElectronicSignature[k].setName("roleElectronicSignature" + roleId);
            roleElectronicSignature[k].setTitle("Electronic Signature");
            roleElectronicSignature[k].setEncodedHelpDoc(
                    "Should this role be required to electronically sign reviews once they are complete?" +
                            "<br>" +
                            "<font color='red'>" +
                            "'Yes: Template based' must be selected under Admin > General-Global Electronic Signatures " +
                            "Options and this Role must be associated to a template in order for this setting to take effect." +
                            "</font>");
            roleElectronicSignature[k].setDefaultValue(role == null ? false : role.isRequiredElectronicSignature());
            roleElectronicSignature[k].setReadOnly(role == null ? false : !role.isEnabled());
            formRoleDetails.addInput(roleElectronicSignature[k]);

            roleMinRequired[k] = new InputInteger();
            roleMinRequired[k].setName("roleMinRequired" + roleId);
            roleMinRequired[k].setTitle("Min # per review");
            roleMinRequired[k].setEncodedHelpDoc(
                    "Minimum number of participants with this role required in every single review." +
                            "<br>" +
                            "Typically \"<code>0</code>\" for optional roles, \"<code>1</code>\" for required roles. " +
                            "Note: There must always be at least 1 author.");
            roleMinRequired[k].setDefaultValue(role == null ? 1 : role.getMinimumRequiredInReview());
            // The Author column cannot go below one participant. findAuthorRoleNum returns 1 for
            // the current name table, and every other column allows 0.
            roleMinRequired[k].setMinValue(k == findAuthorRoleNum() ? 1 : 0);
            roleMinRequired[k].setMaxValue(MAX_NUM_PER_ROLE);
            roleMinRequired[k].setReadOnly(role == null ? false : !role.isEnabled());
            configureIntegerInput(roleMinRequired[k]);
            formRoleDetails.addInput(roleMinRequired[k]);

            roleMaxRequired[k] = new InputInteger();
            roleMaxRequired[k].setName("roleMaxRequired" + roleId);
            roleMaxRequired[k].setTitle("Max # per review");
            roleMaxRequired[k].setEncodedHelpDoc(
                    "Maximum number of participants with this role allowed in any single review. ");
            roleMaxRequired[k].setDefaultValue(role == null ? 999 : role.getMaximumAllowedInReview());
            roleMaxRequired[k].setReadOnly(role == null ? false : !role.isEnabled());
            roleMaxRequired[k].setMinValue(0);
            roleMaxRequired[k].setMaxValue(MAX_NUM_PER_ROLE);
            configureIntegerInput(roleMaxRequired[k]);
            formRoleDetails.addInput(roleMaxRequired[k]);

            roleMinNumberRequiredToFinish[k] = new InputInteger();
            roleMinNumberRequiredToFinish[k].setName("roleMinNumberRequiredToFinish" + roleId);
            roleMinNumberRequiredToFinish[k].setTitle("Min # required to finish review");
            roleMinNumberRequiredToFinish[k].setEncodedHelpDoc(
                    "Minimum number of participants with this role that must approve a review in order to complete " +
                            "it (only applies to roles that are required to complete reviews)." +
                            "<br><br>" +
                            "Leave as \"<code>0</code>\" if all participants with this role on the review are " +
                            "necessary for completion." +
                            "<br><br>" +
                            "This value can be less than the \"<code>Min # per review</code>\" setting, which means " +
                            "only that number of participants with this role would need to approve the review, " +
                            "even if more participants were required to start it." +
                            "<br><br>" +
                            "This value can also be greater than the \"<code>Min # per review</code>\" setting. " +
                            "However, if there are less participants with this role than the value specified " +
                            "here, the review will be completed when all those participants approve it.");
            // Zero is the default here, meaning every participant in this role must finish, as the
            // help text above explains.
            roleMinNumberRequiredToFinish[k].setDefaultValue(role == null ? 0 : role.getMinimumNumberRequiredToFinish());
            roleMinNumberRequiredToFinish[k].setReadOnly(role == null ? false : !role.isEnabled());
            roleMinNumberRequiredToFinish[k].setMinValue(0);
            roleMinNumberRequiredToFinish[k].setMaxValue(MAX_NUM_PER_ROLE);
            configureIntegerInput(roleMinNumberRequiredToFinish[k]);
            formRoleDetails.addInput(roleMinNumberRequiredToFinish[k]);



        }

        // These hidden fields carry the action and the template name through the post.
        // doAdminPageLoad dispatches on the action field, and on a fresh page load doInit reads
        // the template parameter to reload the same template.
        formRoleDetails.addInput(new InputHidden("action", isCreateNew ? "new" : "edit"));
        // An empty template value is posted when creating, because no name exists yet.
        formRoleDetails.addInput(new InputHidden("template", rolesName == null ? "" :rolesName));
    }

    /**
     * Gives title inputs and description text areas the same width of 21. The text area can be
     * passed here because it is accepted as an InputText.
     */
    private void configureTextInput(InputText input) {
        int inputTextWidth = 21;
        input.setWidth(inputTextWidth);
    }

    private void configureIntegerInput(InputInteger input) {
        ;
    }

    /**
     * Logs, at debug level only, each role's submitted title and description next to the stored
     * values, with null stored values for placeholders. It reads roleTitle and roleDescription
     * with the same index as roles, so doInit must already have built the arrays.
     */
    private void dumpRoles(String header) {
        if (log.isDebugEnabled()) {
            StringBuffer msg = new StringBuffer(header);
            for (int k = 0; k < roles.size(); k++) {
                Role role = roles.get(k);
                String title = roleTitle[k].getValue();
                String description = roleDescription[k].getValue();
                String serverTitle = role == null ? null : role.getDisplayName();
                String serverDescription = role == null ? null : role.getDescription();
                msg.append("\r\nRole "+k+":");
                msg.append("\r\ntitle= "+title);
                msg.append("\r\ndescription= "+description);
                msg.append("\r\nserver title= "+serverTitle);
                msg.append("\r\nserver description= "+serverDescription);
            }
            log.debug(msg.toString());
        }
    }

    @Override
    protected Controller doAdminPageLoad(boolean fillFormSuccessful) throws CollabAdminChangeException {
        // Without a roles list nothing has been set up, so the submission is not examined.
        if (roles == null) {
            return null;    // If not available, don't look at whether it's submitted
        }

        // The action comes from the form's hidden input, not from the request parameter. A missing
        // hidden input does nothing, and any value other than "new" or "edit" only adds an error
        // message.
        if (fillFormSuccessful && formRoleDetails.wasSubmitted()) {
            IFormInput actionInput = formRoleDetails.getInputByName("action");
            if (actionInput != null) {
                if ("new".equals(actionInput.getValue())) {
                    doCreate();
                } else if ("edit".equals(actionInput.getValue())) {
                    doEdit();
                } else {
                    appendError("Unknown action attempted: "+actionInput.getValue());
                }
            }
        }
        return null;
    }

    /**
     * Nothing is created when validation fails or when configurationTitle is null, that is, when
     * multiple role sets are unsupported. Each column becomes a role under the new template name
     * with system name ROLE_SYSTEM_NAMES[k]. Blank integer inputs fall back to the arguments
     * passed to getIntValue: 0 for minimums and 99 for the maximum.
     */
    private void doCreate() {
        boolean hadValidationError = validateForm();
        if (!hadValidationError && configurationTitle != null) {
            Engine engine = getEngine();
            for (int k = 0; k < roles.size(); k++) {
                Role role = engine.roleCreate(configurationTitle.getValue(),
                        ROLE_SYSTEM_NAMES[k],
                        roleDescription[k].getValue(),
                        roleMinRequired[k].getIntValue(0),
                        roleMaxRequired[k].getIntValue(99),
                        roleCanFinishReview[k].getValueBoolean(),
                        rolePhaseWaitsFor[k].getValueBoolean(),
                        roleCanFixOwnDefect[k].getValueItem(),
                        roleCanFixOtherDefect[k].getValueItem(),
                        roleForcedToReadAllComments[k].getValueBoolean(),
                        roleAllowedToModifyReview[k].getValueBoolean(),
                        roleMinNumberRequiredToFinish[k].getIntValue(0),
                        roleElectronicSignature[k].getValueBoolean());
                        // The display name is set after creation, and a blank title then disables
                        // the freshly created role before it is saved.
                        role.setDisplayName(roleTitle[k].getValue());
                if (StringUtils.isBlank(role.getDisplayName())) {
                    role.disable();
                }
                role.save(true);
                // Replacing the placeholder lets print take column headers from the saved role
                // instead of the name table.
                roles.set(k, role);
            }

            // Setting formComplete is what hides the form on the following print.
            appendMessage(configurationTitle.getValue() + " created.");
            formComplete = true;
        }
    }

    /**
     * A blank title only disables the role and leaves its other settings as stored. A non-blank
     * title updates the display name, the description and every input that has a value. Every role
     * is saved in both cases.
     */
    private void doEdit() {
        boolean hadValidationError = validateForm();
        if (!hadValidationError) {
            dumpRoles("doPageLoad update:");
            for (int k = 0; k < roles.size(); k++) {
                Role role = roles.get(k);
                String title = roleTitle[k].getValue();

                if (StringUtils.isBlank(title)) {
                    role.disable();
                } else {
                    role.setDisplayName(title);
                    String desc = roleDescription[k].getValue();
                    // validateForm skips the description check for a disabled role that gets a
                    // title again. In that case the description falls back to the display name.
                    if (desc == null || desc.length() == 0) {
                        role.setDescription(role.getDisplayName());
                    } else {
                        role.setDescription(desc);
                    }

                    if (roleCanFixOwnDefect[k].getValueItem() != null) {
                        role.setOwnDefectPrivileges(roleCanFixOwnDefect[k].getValueItem());
                    }
                    if (roleCanFixOtherDefect[k].getValueItem() != null) {
                        role.setOtherDefectPrivileges(roleCanFixOtherDefect[k].getValueItem());
                    }
                    if (roleCanFinishReview[k].getValueBoolean() != null) {
                        // BooleanUtils.toBoolean turns the Boolean from the input into a
                        // primitive, and the null check above guarantees a value is present.
                        role.setAllowedToFinishReviews(BooleanUtils.toBoolean(roleCanFinishReview[k].getValueBoolean()));
                    }
                    if (rolePhaseWaitsFor[k].getValueBoolean() != null) {
                        role.setRequiredToFinishReviews(BooleanUtils.toBoolean(rolePhaseWaitsFor[k].getValueBoolean()));
                    }
                    if (roleMinRequired[k].getValue() != null) {
                        role.setMinimumRequiredInReview(roleMinRequired[k].getIntValue(0));
                    }
                    if (roleMaxRequired[k].getValue() != null) {
                        role.setMaximumAllowedInReview(roleMaxRequired[k].getIntValue(99));
                    }
                    if (roleForcedToReadAllComments[k].getValueBoolean() != null) {
                        role.setForcedToReadAllComments(BooleanUtils.toBoolean(roleForcedToReadAllComments[k].getValueBoolean()));
                    }
                    if (roleAllowedToModifyReview[k].getValueBoolean() != null) {
                        role.setAllowedToModifyReviews(BooleanUtils.toBoolean(roleAllowedToModifyReview[k].getValueBoolean()));
                    }
                    if (roleElectronicSignature[k].getValueBoolean() != null) {
                        role.setRequiredElectronicSignature(BooleanUtils.toBoolean(roleElectronicSignature[k].getValueBoolean()));
                    }
                    if (roleMinNumberRequiredToFinish[k].getValue() != null) {
                        role.setMinimumNumberRequiredToFinish(roleMinNumberRequiredToFinish[k].getIntValue(0));
                    }

                }

                role.save(true);
            }

            // The template is renamed only when a configuration title exists, differs from the
            // current name and is not blank. The message below still shows the old rolesName.
            if (configurationTitle != null &&
                    !rolesName.equals(configurationTitle.getValue()) &&
                    StringUtils.isNotBlank(configurationTitle.getValue())) {
                engine.roleTemplateRename(rolesName, configurationTitle.getValue());

            }

            if (configurationTitle == null) {
                appendMessage("Roles updated.");
            } else {
                appendMessage(rolesName + " updated.");
            }
            formComplete = true;
        }
    }

    /**
     * Returns true when any check failed, not when the form is valid. Each failure is registered
     * on the form so it can be shown next to the input concerned.
     */
    private boolean validateForm() {
        boolean hadValidationError = false;
        boolean waitsForFinished = false;
        int waitsForIndex = 0;
        int enabledRoles = 0;

        dumpRoles("doPageLoad validation:");

        String name = null;
        if (configurationTitle != null) {
            name = configurationTitle.getValue();
        }

        // if editing the name and if it exists.
        if ((configurationTitle != null) && (rolesName == null || (!rolesName.equals(name)))) {
            List<Role> roles = engine.rolesFind(configurationTitle.getValue(), false);
            if (roles.size() > 0) {
                formRoleDetails.registerValidationError(this, configurationTitle,
                        "Role configuration with the same name already exists.  Choose a different name.");
                hadValidationError = true;
            }
        }

        // A template counts as in use when the role template of any in-use review template matches
        // the entered name, ignoring case. While it is in use, the roles cannot be enabled,
        // disabled or changed.
        boolean usedInReview = false;
        Set<Integer> usedTemplates = engine.getInUseReviewTemplates();
        for (int reviewTemplateId : usedTemplates) {
            ReviewTemplate reviewTemplate = engine.loadEngineObjectById(ReviewTemplate.class, reviewTemplateId);
            Role role = engine.loadRoleById(reviewTemplate.getRoleId());
            if ((name != null)
                && (name.equalsIgnoreCase(role.getTemplate()))) {
                usedInReview = true;
                break;
            }
        }

        for (int k = 0; k < roles.size(); k++) {
            String title = roleTitle[k].getValue();

            // A non-blank title marks the role as enabled, and the count feeds the check after the
            // loop.
            if (StringUtils.isNotBlank(title)) {
                enabledRoles++;
                if (usedInReview && roles.get(k) != null) {
                    // if they tried to enable a disabled role
                    if (!roles.get(k).isEnabled()) {
                        formRoleDetails.registerValidationError(this, roleTitle[k],
                                "You cannot enable a currently disabled role since it is being used in Reviews!");
                        hadValidationError = true;

                    } else if ((roleCanFinishReview[k].getValueBoolean().booleanValue()
                                    != roles.get(k).isAllowedToFinishReviews())
                            || (roleForcedToReadAllComments[k].getValueBoolean().booleanValue()
                                    != roles.get(k).forcedToReadAllComments())
                            || (roleAllowedToModifyReview[k].getValueBoolean().booleanValue()
                                    != roles.get(k).isAllowedToModifyReviews())
                            || (roleElectronicSignature[k].getValueBoolean().booleanValue()
                                    != roles.get(k).isRequiredElectronicSignature())
                            || (roleMinRequired[k].getIntValue(-1) != roles.get(k).getMinimumRequiredInReview())
                            || (roleMaxRequired[k].getIntValue(-1) != roles.get(k).getMaximumAllowedInReview())
                            || (!roleCanFixOwnDefect[k].getValueItem().equals(roles.get(k).getOwnDefectPrivileges()))
                            || (roleMinNumberRequiredToFinish[k].getIntValue(-1)
                                    != roles.get(k).getMinimumNumberRequiredToFinish())
                            || (!roleCanFixOtherDefect[k].getValueItem().equals(roles.get(k).getOtherDefectPrivileges()))) {
                        formRoleDetails.registerValidationError(this, roleDescription[k],
                                "You cannot edit role fields because this template is being used in a Review!");
                        hadValidationError = true;
                    }
                } // - end if usedInReview

                // The remaining checks run for placeholders and for roles that are currently
                // enabled. A disabled role being switched back on is judged only by the in-use
                // rules above.
                if (roles.get(k) == null || roles.get(k).isEnabled()) {
                    String desc = roleDescription[k].getValue();
                    if (desc == null || desc.length() == 0) {
                        formRoleDetails.registerValidationError(this, roleDescription[k],
                                "Enabled roles must have a description so users can be shown on-line help messages");
                        hadValidationError = true;
                    }

                    int minRequired = roleMinRequired[k].getIntValue(0);
                    int maxRequired = roleMaxRequired[k].getIntValue(99);
                    // Blank inputs count as 0 for the minimum and 99 for the maximum. For example,
                    // min 3 with max 2 puts the error on the maximum field.
                    if (minRequired > maxRequired) {
                        formRoleDetails.registerValidationError(this, roleMaxRequired[k],
                                "Maximum number of roles in the review must be equal to or larger than the minimum number.");
                        hadValidationError = true;
                    }

                    // A role that controls phase changes must also be able to finish reviews.
                    // waitsForIndex remembers the last checked role that does not wait, so the "at
                    // least one" error below has an input to attach to.
                    if (rolePhaseWaitsFor[k].getValueBoolean()) {
                        waitsForFinished = true;
                        if (!roleCanFinishReview[k].getValueBoolean()) {
                            formRoleDetails.registerValidationError(this, roleCanFinishReview[k],
                                    "Roles that control phase-changes must also have the ability to mark reviews \"finished.\"");
                            hadValidationError = true;
                        }
                    } else {
                        waitsForIndex = k;
                    }
                }


            } else {
                // Reached when the title is blank. The Author column cannot be disabled at all,
                // and other stored roles cannot be disabled while the template is in use.
                if (k == findAuthorRoleNum()) {
                    formRoleDetails.registerValidationError(this, null, "The Author role must always be enabled.");
                    hadValidationError = true;
                } else if (usedInReview && roles.get(k) != null) {
                    // if they tried to disable a role
                    if (roles.get(k).isEnabled()) {
                        formRoleDetails.registerValidationError(this, null,
                                "You cannot enable or disable roles because this template is being used in a Review!");
                        hadValidationError = true;
                    }
                } // - end if usedInReview
            }
        }

        // Only one of the two summary errors is reported. With no enabled roles, the waits-for
        // check is skipped. If roles are enabled but none waits, the error goes on the waits-for
        // input of column waitsForIndex, or column 0 when every checked role waits.
        if (enabledRoles == 0) {
            // The error is attached to the first row's title, if there is one.
            formRoleDetails.registerValidationError(this, roleTitle.length > 0 ? roleTitle[0] : null, "At least one role must be enabled.");
            hadValidationError = true;
        } else if (!waitsForFinished) {
            formRoleDetails.registerValidationError(this, rolePhaseWaitsFor[waitsForIndex],
                    "At least one role must be set to wait for \"finished\" reviews.");
            hadValidationError = true;
        }
        return hadValidationError;
    }

    /**
     * Column of "Author" in ROLE_SYSTEM_NAMES, which is 1 with the current table.
     * ArrayUtils.indexOf gives -1 if the name were absent.
     */
    public int findAuthorRoleNum() {
        return ArrayUtils.indexOf(ROLE_SYSTEM_NAMES, "Author");
    }

    /**
     * Draws a title box with a "New Configuration" toolbar link, which reloads this page with
     * action=new, above the table of existing templates.
     */
    private void printRolesTable(HtmlWriter output) throws IOException {
        CommonHtml.printTitleBoxStart(output, "Role Configurations");
        CommonHtml.printTitleBoxToolbarItem(output,
                null,
                IconImage.FORM_ADD,
                "New Configuration",
                "Create a new review template",
                getUrlToSelf()+"&action=new");
        CommonHtml.printTitleBoxStartContent(output);

        getDataTable().print(output, getEngine(), CollabReusable.getDefaultTextDecorator());

        CommonHtml.printTitleBoxEnd(output);
    }

    /**
     * One row per template name reported by the engine. Each row's Edit action links back to this
     * page with the URL-encoded template name and action=edit, which doInit reads to load that
     * template.
     */
    private DataTable getDataTable() {
        List<String> roleTemplates = getEngine().roleTemplates();

        DataTable result = new DataTable();

        result.addColumn(new DataColumn("Name"));
        result.addColumn(new DataColumnAction());
        for (int t = 0; t < roleTemplates.size(); t++) {
            String roleTemplate = roleTemplates.get(t);
            String templateUrl = getUrlToSelf() + "&template=" + HtmlWriter.urlEncode(roleTemplate);

            result.addRow(roleTemplate,
                new IAction[] {new ActionBase("Edit",
                       templateUrl + "&action=edit",
                       "Edit this template"),
            });
        }
        return result;
    }

    @Override
    public void print(Wizard wizard, HtmlWriter out) throws IOException {
        // Products without multiple role sets have a single set of roles, so the form is shown
        // even after a save.
        boolean alwaysShowRoleForm = !getSupportsMultipleRoleSets();

        if (roles != null) {
            if (getSupportsMultipleRoleSets()) {
                out.println( "<h2>Review Role Configurations</h2>");
                printTutorial(out, getSupportsMultipleRoleSets());
                printRolesTable(out);
            }

            // With several role sets, the form appears only for an edit or new request and only
            // until a save completes. Otherwise only the template table is printed.
            if ((!formComplete || alwaysShowRoleForm)
             && (alwaysShowRoleForm ||
                    ("edit".equals(getRequest().getParameter("action")) || "new".equals(getRequest().getParameter("action"))))) {
                out.print("<h2>");
                if (!getSupportsMultipleRoleSets()) {
                    out.print("Edit Roles");
                }
                else if ("edit".equals(getRequest().getParameter("action"))) {
                    // rolesName comes from a request parameter, so it is HTML-encoded before it is
                    // written.
                    out.print(ESAPI.encoder().encodeForHTML("Edit roles: "+rolesName));
                } else {
                    out.print("New role configuration");
                }
                out.println("</h2>");

                // Column headers come from the stored role's system name, or from
                // ROLE_SYSTEM_NAMES for a placeholder.
                String[] headers = new String[roles.size()];
                for (int k = 0; k < headers.length; k++) {
                    if (roles.get(k) != null) {
                        headers[k] = roles.get(k).getSystemName();
                    } else {
                        headers[k] = ROLE_SYSTEM_NAMES[k];
                    }
                }
                // The configuration title is one input that does not belong to any role column.
                // Passing a count of 1 keeps it out of the per-role grid.
                int numNotColumnRows = 0;
                if (configurationTitle != null) {
                    numNotColumnRows++;
                }
                formRoleDetails.printAsRowedForm(this, out, headers, numNotColumnRows, true);
            }
        }
    }

    /**
     * Prints the introductory help box. The wording mentions review templates only when several
     * role sets are supported.
     */
    private static void printTutorial(HtmlWriter out, boolean supportsMultipleRoleSets) throws IOException {
        CommonHtml.printTutorialBoxStart(out, false);
        if (supportsMultipleRoleSets) {
            out.print("<p>This wizard allows you to configure roles which are used by review templates to govern " +
                    "the participant requirements and review phase changes.  " +
                    "The default template uses the standard role configuration, but this can be changed on the " +
                    "Review Templates tab.</p>");
        } else {
            out.print("<p>This wizard allows you to configure roles which are used in reviews to govern " +
                    "the participant requirements and review phase changes.</p>");
        }
        out.println("</p>");
        CommonHtml.printTutorialBoxEnd(out);
    }

    /**
     * Product feature flag that decides whether the template table, the configuration title input
     * and template create/rename are available.
     */
    private boolean getSupportsMultipleRoleSets() {
        return Product.getFeatures().supportsMultipleWorkflows();
    }

    /**
     * Fixed column order for the role form. It has four entries to match the placeholders in
     * doInit, Author sits at index 1, and doCreate uses these names as system names.
     */
    private final static String[] ROLE_SYSTEM_NAMES =
            new String[] {"Moderator", "Author", "Reviewer", "Observer"};


}
