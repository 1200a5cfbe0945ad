/*
 * Runs the first-run setup page on which a system administrator picks a product license, fills in
 * the admin contact details and, when collaborator authentication is on, creates two more
 * accounts. doInit builds every form field, and doPageLoad reads them back after a valid submit.
 * On submit it saves the company name and the system user, creates the extra accounts, asks for a
 * free or trial license code only if none is stored yet, and then redirects to Home with a
 * message. The admin field is filled lazily by loadInfo, which each method that touches it calls
 * first. showAdminStarter decides from stored state whether the page is still needed.
 */
package com.welvitro.ccollab.controllers;

import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.welvitro.ccollab.CollabException;
import com.welvitro.ccollab.datamodel.CollabConfig;
import com.welvitro.ccollab.datamodel.DropDownItem;
import com.welvitro.ccollab.datamodel.IFeatures;
import com.welvitro.ccollab.datamodel.LicenseManager;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.client.IDropDownItem;
import com.welvitro.ccollab.datamodel.manager.FeatureSetEnterprise;
import com.welvitro.ccollab.datamodel.manager.FeatureSetFree;
import com.welvitro.ccollab.datamodel.manager.FeatureSetProfessional;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.ccollab.webframework.FormContainer;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.form.Form;
import com.welvitro.html.form.IInputValidator;
import com.welvitro.html.form.InputEmail;
import com.welvitro.html.form.InputHeader;
import com.welvitro.html.form.InputPassword;
import com.welvitro.html.form.InputPhone;
import com.welvitro.html.form.InputRadioSelect;
import com.welvitro.html.form.InputText;
import com.welvitro.license.LicenseProduct;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.owasp.esapi.ESAPI;

public class AdminStarter extends ReviewPageController
{

    @Override
    public String getPageTitle() {
        return "First-Run Initialization";
    }

    @Override
    public String getHelpContextToken() {
        return "server-upgrade";
    }

    @Override
    public void doInit()
    {
        super.doInit();

        // Must run before the fields are built, because the name, phone and email defaults below
        // read from admin, which is null until loadInfo fills it.
        loadInfo();

        form = new Form();
        form.setName("info");
        form.setSubmitTitle("Get License");
        form.setHasRevert(false);
        addForm(form);

        InputHeader productHeader = new InputHeader("Product Initialization");
        form.addInput(productHeader);

        productSelection = new ProductSelect<ProductChoice>();
        productSelection.setName("product");
        productSelection.setTitle("Product");
        productSelection.setCssClass("InitializationProductSelection");
        productSelection.setValueRequired(true);

        // The choices depend on which product tokens are allowed and on the database type, so this
        // list can hold Enterprise only, Free only, both, or nothing.
        List<ProductChoice> items = getProductItems();
        // If a license list is already stored, the choice whose license product token matches the
        // stored one is preselected. Otherwise the choice flagged as default is preselected, which
        // is Enterprise in getProductItems. The loops do not break, so if several match, the last
        // match wins.
        if (!Strings.isNullOrEmpty(getEngine().getSystemGlobals().getLicenseList())) {
            for (ProductChoice p : items) {
                if (p.getProduct().getProductToken().equals(getEngine().getSystemGlobals().getLicenseProductToken())) {
                    productSelection.setValue(p);
                }
            }
        } else {
            for (ProductChoice p : items) {
                if (p.isDefaultProduct()) {
                    productSelection.setValue(p);
                }
            }
        }
        StringBuilder sb = new StringBuilder();
        sb.append("You can choose to try out "
        + com.welvitro.util.Strings.joinHumanReadable(items, new Function<ProductChoice, String>() {
            @Override
            public String apply(ProductChoice item) {
                return item.getDisplayName();
            }
        }, true) + ".\n<br /><br />");
        // The else belongs to the inner if. An embedded (Hypersonic) database adds no note. MySQL
        // adds a note only about Free. Any other database adds a note about both Free and
        // Professional.
        if (!engine.isDatabaseHypersonic())
            if (!engine.isDatabaseMySQL())
                sb.append("If you wish to use " + FeatureSetFree.SINGLETON.getName() + " or " + FeatureSetProfessional.SINGLETON.getName() + ",<br /> you must re-run the installer and choose the embedded<br /> database or MySQL.");
            else
                sb.append("If you wish to use " + FeatureSetFree.SINGLETON.getName() + ", you must re-run<br /> the installer and choose the embedded database.");
        // ProductSelect prints this text as is, without encoding, which is why it can carry the
        // <br /> markup built above.
        productSelection.setEncodedSupertext(sb.toString());
        productSelection.addItems(items);
        productSelection.setShowExplain(true);
        form.addInput(productSelection);

        InputHeader adminHeader = new InputHeader("Admin User");
        adminHeader.setEncodedSubtext(
            "The default administrative user's login name is <b>admin</b>. <i>Please set a password below!</i>" +
            "<br/>The contact information below is used for error messages inside " + Product.current.getProductName() + "<br>" +
            "and also for the primary customer support contact for updates and licensing."
        );
        form.addInput(adminHeader);

        password = new InputPassword();
        password.setName("password1");
        password.setTitle("Admin password");
        // Left empty on purpose: doPageLoad only changes the admin password when this field is not
        // blank.
        password.setDefaultValue("");
        form.addInput(password);

        company = new InputText();
        company.setName("company");
        company.setTitle("Company / Unit");
        company.setDefaultValue(engine.getSystemGlobals().getCompanyName());
        company.setMinLength(2);
        form.addInput(company);

        name = new InputText();
        name.setName("name");
        name.setTitle("Full Name");
        // The name shows as empty while the stored name is still the placeholder "Administrator",
        // so the person has to type a real name.
        name.setDefaultValue(getAdminNameForInputField());
        name.setMinLength(2);
        // Rejects any input without a space. For example, "admin" fails with the message below,
        // while any two words separated by a space pass.
        name.setValidator(new IInputValidator() {
            @Override
            public String validate(String input) {
                if (input.indexOf(' ') == -1) {
                    return "You must provide the first and last name, only one name supplied.";
                }
                return null;
            }
        });
        form.addInput(name);

        phone = new InputPhone();
        phone.setName("phone");
        phone.setTitle("Phone Number");
        // Phone and email defaults come from the system user loaded by loadInfo at the top of
        // doInit.
        phone.setDefaultValue(admin.getPhone());
        phone.setMinLength(1);
        form.addInput(phone);

        email = new InputEmail();
        email.setName("email");
        email.setTitle("Email Address");
        email.setDefaultValue(admin.getEmail());
        email.setMinLength(5);
        form.addInput(email);

        // The account fields exist only when this flag is on. doPageLoad reads them only under the
        // same check, so otherwise they stay null and must not be touched.
        boolean collaboratorAuthentication = CollabConfig.instance.isCollaboratorAuthentication();

        if (collaboratorAuthentication)
        {
            InputHeader usersHeader = new InputHeader("Create Your Account (required)");
            form.addInput(usersHeader);

            // First account: login limited to 2–32 characters, name to 2–128 and email to 5–255.
            login = new InputText();
            login.setName("login");
            login.setTitle("Login");
            login.setDefaultValue("");
            login.setMinLength(2);
            login.setMaxLength(32);
            form.addInput(login);

            passwordRegular = new InputPassword();
            passwordRegular.setName("passwordRegular");
            passwordRegular.setTitle("Password");
            passwordRegular.setDefaultValue("");
            form.addInput(passwordRegular);

            nameRegular = new InputText();
            nameRegular.setName("nameRegular");
            nameRegular.setTitle("Full Name");
            nameRegular.setDefaultValue("");
            nameRegular.setMinLength(2);
            nameRegular.setMaxLength(128);
            form.addInput(nameRegular);

            // Unlike the admin email, this is a plain InputText, so the only limits set here are
            // its 5–255 length bounds.
            emailRegular = new InputText();
            emailRegular.setName("emailRegular");
            emailRegular.setTitle("Email");
            emailRegular.setDefaultValue("");
            emailRegular.setMinLength(5);
            emailRegular.setMaxLength(255);
            form.addInput(emailRegular);

            InputHeader usersHeader2 = new InputHeader("Create A Colleague's Account (required)");
            form.addInput(usersHeader2);

            // Second account, with the same limits as the first. doPageLoad does not make this one
            // an administrator.
            login2 = new InputText();
            login2.setName("login2");
            login2.setTitle("Login");
            login2.setDefaultValue("");
            login2.setMinLength(2);
            login2.setMaxLength(32);
            form.addInput(login2);

            passwordRegular2 = new InputPassword();
            passwordRegular2.setName("passwordRegular2");
            passwordRegular2.setTitle("Password");
            passwordRegular2.setDefaultValue("");
            form.addInput(passwordRegular2);

            nameRegular2 = new InputText();
            nameRegular2.setName("nameRegular2");
            nameRegular2.setTitle("Full Name");
            nameRegular2.setDefaultValue("");
            nameRegular2.setMinLength(2);
            nameRegular2.setMaxLength(128);
            form.addInput(nameRegular2);

            emailRegular2 = new InputText();
            emailRegular2.setName("emailRegular2");
            emailRegular2.setTitle("Email");
            emailRegular2.setDefaultValue("");
            emailRegular2.setMinLength(5);
            emailRegular2.setMaxLength(255);
            form.addInput(emailRegular2);
        }
    }

    @Override
    public Controller doPageLoad(boolean fillFormSuccessful)
    {
        // A redirect from the parent controller wins and skips all saving below.
        Controller redirect = super.doPageLoad(fillFormSuccessful);
        if (redirect != null)
            return redirect;

        // Refills admin in case this request reached doPageLoad on a controller whose field was
        // not yet filled.
        loadInfo();

        // Only a submitted form that also filled without errors is saved. Any other load returns
        // null, so the page is printed again.
        if (fillFormSuccessful && form.wasSubmitted()) {
            // Once a company name is stored, one of the conditions in showAdminStarter for showing
            // this page again no longer holds.
            engine.getSystemGlobals().setCompanyName(company.getValue());

            admin.setRealName(name.getValue());
            admin.setPhone(phone.getValue());
            admin.setEmail(email.getValue());
            // A blank password leaves the system user's existing password unchanged.
            if (StringUtils.isNotBlank(password.getValue()))
                admin.setPasswordPlainText(password.getValue());
            admin.save();

            boolean collaboratorAuthentication = CollabConfig.instance.isCollaboratorAuthentication();

            if (collaboratorAuthentication)
            {
                String proposedLogin = login.getValue();

                // A blank login skips creating this account without any message.
                if (StringUtils.isNotBlank(proposedLogin))
                {
                    // These locals hide the name and email fields of the admin section inside this
                    // block.
                    InputText name = nameRegular;
                    InputText email = emailRegular;

                    // A CollabException from creating or saving the user is only logged. The flow
                    // then goes on to the license step and the redirect, even if the account was
                    // not created.
                    try {
                        User newUser = engine.userCreate(proposedLogin);
                        newUser.setRealName(name.getValue());
                        newUser.setEmail(email.getValue());
                        // The first account is made an administrator; the second account below is
                        // not.
                        newUser.setIsAdministrator(true);

                        if (StringUtils.isNotBlank(passwordRegular.getValue()))
                            newUser.setPasswordPlainText(passwordRegular.getValue());

                        newUser.save();
                    } catch (CollabException e) {
                        getLog().error("Exception while creating a user", e);
                    }
                }
                String proposedLogin2 = login2.getValue();

                if (StringUtils.isNotBlank(proposedLogin2))
                {
                    InputText name = nameRegular2;
                    InputText email = emailRegular2;

                    try {
                        User newUser = engine.userCreate(proposedLogin2);
                        newUser.setRealName(name.getValue());
                        newUser.setEmail(email.getValue());

                        if (StringUtils.isNotBlank(passwordRegular2.getValue()))
                            newUser.setPasswordPlainText(passwordRegular2.getValue());

                        newUser.save();
                    } catch (CollabException e) {
                        getLog().error("Exception while creating a user", e);
                    }
                }
            }

            // A license is requested only when none is stored. When one already exists, the
            // product selection is ignored.
            if ( LicenseManager.getStoredLicenseCode(engine) == null ) {
                ProductChoice productChoice = productSelection.getValueItem();

                // Returning null prints the page again with the error. The company name, admin
                // details and accounts saved above stay saved.
                if (null == productChoice) {
                    appendError("You must select which product you intend to use in order to complete initialization.");
                    return null;
                } else if (productChoice.getProduct().equals(LicenseProduct.FREE_FIXED)) {
                    LicenseManager.setNewFreeLicenseCode(engine, LicenseProduct.FREE_FIXED);
                } else {
                    String error = LicenseManager.setNewTrialLicenseCode(engine, productChoice.getProduct());
                    if (error != null)
                    {
                        // The error text is HTML-encoded because it is placed inside an HTML
                        // message. The node ID is included for the trial license request.
                        appendError(
                                "Had trouble acquiring a trial license code: " +
                                        ESAPI.encoder().encodeForHTML(error) + "<br><br>" +
                                        "Sales support will need your Node ID (" +
                                        getEngine().getSystemGlobals().getServerLicenseNodeIDString() +
                                        ") to generate a trial license.<br>" +
                                        "Contact us to get a license at " + Product.current.getProductSalesEmail() +
                                        " or " + Product.current.getProductSalesPhone() + "."
                        );
                        return null;
                    }
                }
            }

            // Success sends the browser to Home and carries the advice below as a message.
            Controller homePage = new Home();

            StringBuffer message = new StringBuffer("You will probably want to visit the `<code>Admin</code>` menu next to configure your server");
            // With collaborator authentication, this tells the current user to log out and log
            // back in with the personal account created above.
            if (collaboratorAuthentication)
            {
                message.append("<br><br>When you want to start creating reviews, log out as " + getCurrentUser().getDisplayName() +
                        " (using the link near the bottom of this page) and log back in with your personal account.");
            }

            homePage.appendMessage(message.toString());

            return homePage;
        }

        return null;
    }

    @Override
    public void print(HtmlWriter out) throws IOException
    {
        // Refills admin in case print runs on a controller whose field was not yet filled.
        loadInfo();

        out.println("<center>");
        form.printAsLongForm(this, out, true, false);
        out.println("</center>");
    }

    /**
     * Fetches the system user once and caches it in admin for later calls on this controller.
     */
    private void loadInfo() {
        if (admin == null)
            admin = engine.userGetSystem();
    }

    /**
     * Returns an empty string when the stored real name is the placeholder "Administrator", and
     * the real name otherwise.
     */
    private String getAdminNameForInputField() {
        loadInfo();

        String name = admin.getRealName();
        if (name.equals("Administrator"))
            return "";
        return name;
    }

    /**
     * Enterprise is added when its token is allowed, and it is the default. Free is added only
     * when its token is allowed and the database is the embedded Hypersonic one. If neither is
     * allowed, the list is empty.
     */
    private List<ProductChoice> getProductItems() {
        ArrayList<ProductChoice> items = new ArrayList<ProductChoice>();
        if (Product.isProductTokenAllowed(FeatureSetEnterprise.SINGLETON.getToken())) {
            items.add(new ProductChoice(FeatureSetEnterprise.SINGLETON, LicenseProduct.COLLAB_FIXED,
                     "All supported authentication and databases; Supports teams throughout the enterprise; Full support. Trial license", true));
        }
        if (Product.isProductTokenAllowed(FeatureSetFree.SINGLETON.getToken()) && engine.isDatabaseHypersonic()) {
            items.add(new ProductChoice(FeatureSetFree.SINGLETON, LicenseProduct.FREE_FIXED,
                     "Integrated authentication and database; Supports teams of 10 or fewer; Community support; Free license", false));
        }

        return items;
    }

    /**
     * Returns true for a system administrator if any setup step is still open: the company name is
     * empty, collaborator authentication is on with fewer than three users in total, or no license
     * code is stored.
     */
    public static boolean showAdminStarter(User user) {
        // We can avoid showing this page by defining this property at run-time:
        if (Boolean.getBoolean("smartbear.skip.first.run.init"))
            return false;

        // Every other user returns false, so the page is never offered to them.
        if (!user.isSystemAdministrator())
            return false;

        User admin = user;

        if (Strings.isNullOrEmpty(admin.getEngine().getSystemGlobals().getCompanyName()))
            return true;

        if (serverProperties.isCollaboratorAuthentication() && admin.getEngine().usersNumTotal() < 3)
            return true;

        if (LicenseManager.getStoredLicenseCode(admin.getEngine()) == null)
            return true;

        return false;
    }

    /**
     * Stays null until loadInfo fills it with the system user.
     */
    private User admin = null;

    private Form form;
    private InputText name;
    private InputPhone phone;
    private InputEmail email;
    private InputPassword password;
    private InputText company;
    private ProductSelect<ProductChoice> productSelection;

    /**
     * This field and the seven account fields below it are created only when collaborator
     * authentication is on.
     */
    private InputText login;
    private InputText nameRegular;
    private InputText emailRegular;

    private InputText login2;
    private InputText nameRegular2;
    private InputText emailRegular2;

    private InputPassword passwordRegular;
    private InputPassword passwordRegular2;

    /**
     * Radio selection that prints HTML text above the choices, followed by two table rows for each
     * product: one with the radio button, name and logo, and one with its details.
     */
    private static final class ProductSelect<I extends ProductChoice> extends InputRadioSelect<I> {
        private String superText;

        public void setEncodedSupertext(String text) {
            this.superText = text;
        }

        @Override
        public void printFormElement(FormContainer container, HtmlWriter out) throws IOException {
            out.println("<div class=Description>");
            out.print(superText);
            out.println("</div>");

            I selected = null;

            // Picks the selected item in this order: the current value, then the default item,
            // then the item whose display name equals the default value string.
            if ( selected == null )
                selected = getValueItem();

            if ( selected == null )
                selected = getDefaultValueItem();

            if ( selected == null && StringUtils.isNotEmpty(getDefaultValue()) )
                selected = getItemByDisplayName(getDefaultValue());

            // When read-only, only the encoded display name of the selected item is printed, with
            // no radio buttons.
            if ( isReadOnly() ) {
                if ( selected != null ) {
                    out.print("<div class=\"PromptTableText\">");
                    out.print( ESAPI.encoder().encodeForHTML(getDisplayName(selected)) );
                    out.println("</div>");
                }
                return;
            }

            out.println("<table>");
            for (I item : getItems()) {
                // Compares by reference, so the selected object must be the same instance as one
                // of the items returned by getItems.
                boolean isSelected = selected != null && item == selected;
                printItem(out, item, isSelected);
            }
            out.println("</table>");
        }

        @Override
        public void printValidationJavascript(HtmlWriter out) throws IOException {
            // The title is wrapped in escaped quotes because it ends up inside a quoted string in
            // the generated script.
            String quotedName = "\"" + HtmlWriter.quotedEncode(getName()) + "\"";
            String quotedTitle = "\\\"" + HtmlWriter.quotedEncode(getTitle()) + "\\\"";
            // If validateSelectNotIndex returns true, the generated script returns false to stop
            // the submit. The inherited checks are added after it.
            out.println("if ( validateSelectNotIndex( form, " + quotedName + ", 0, " +
                    "\"Must select something for " + quotedTitle + ".\" ) ) return false;");
            super.printValidationJavascript(out);
        }

        /**
         * The value attribute and the display name are HTML-encoded. The logo and help text are
         * printed as is, because ProductChoice builds them as markup.
         */
        protected void printItem(HtmlWriter out, ProductChoice item, boolean selected) throws IOException {
            out.print("<tr><td><div class=\"InitializationProductSelectionInput\">");
            out.print("<input type=\"radio\" value=\"" + ESAPI.encoder().encodeForHTML(item.getValue()) + "\"");
            out.print(" class=\"" + additionalCssClass() + "\" name=\"" + getName() + "\" id=\"input-" + getName() + "-" + item.getValue() + "\"");
            if ( selected )
                out.print(" checked");
            if ( getOnClick().length() > 0 )
                out.print(" onClick=\"" + HtmlWriter.quotedEncode(getOnClick()) + "\"");
            if ( getOnChange().length() > 0 )
                out.print(" onChange=\"" + HtmlWriter.quotedEncode(getOnChange()) + "\"");
            if ( getOnFocus().length() > 0 )
                out.print(" onFocus=\"" + HtmlWriter.quotedEncode(getOnFocus()) + "\"");
            // Adds a style attribute only when getSelectStyle returns something other than null.
            if ( getSelectStyle(out) != null )
                out.print(" style=\"" + getSelectStyle(out) + "\"");
            if ( isDisabled() )
                out.print(" disabled=\"true\"");
            out.println("/></div></td>");
            out.print("<td><div class=\"InitializationProductSelection\">" + ESAPI.encoder().encodeForHTML(getDisplayName(item)) + "</div></td>");
            out.println("<td>" + item.getLogoHtml() + "</td></tr>");
            out.println("<tr><td colspan=\"3\">" + item.getHelpText() + "</tr>");
        }
    }

    /**
     * A drop-down item whose value is the feature-set token and whose display name is the
     * feature-set name. It also holds the license product to request, an HTML details text and a
     * default flag.
     */
    private static final class ProductChoice extends DropDownItem implements IDropDownItem {

        private final LicenseProduct product;
        private final IFeatures features;
        private final String details;
        private final boolean defaultProduct;

        public ProductChoice(IFeatures feature, final LicenseProduct product, String details, boolean defaultProduct) {
            super(feature.getToken(), feature.getName());
            this.product = product;
            this.features = feature;
            this.details = details;
            this.defaultProduct = defaultProduct;
        }

        public LicenseProduct getProduct() {
            return product;
        }

        /**
         * Builds an img tag for the product. The token "enterprise" uses
         * enterprise-diamond-48.png. Any other token t uses t-diamond-44.png. Both files are under
         * i/icons/.
         */
        public String getLogoHtml() {
            final String productToken = features.getToken();
            StringBuilder sb = new StringBuilder();
            sb.append("<img class=\"InitializationProductIcon\" id=\"product-");
            sb.append(productToken);
            sb.append("\" src=\"i/icons/");
            if (productToken.equals("enterprise")) {
                sb.append("enterprise-diamond-48.png\" alt=\"");
            } else {
                sb.append(features.getToken());
                sb.append("-diamond-44.png\" alt=\"");
            }
            sb.append(features.getName());
            sb.append(" Logo\" /> ");
            return sb.toString();
        }

        @Override
        public String getHelpText() {
            StringBuilder sb = new StringBuilder();
            sb.append("<div class=\"InitializationProductDetails\">" + details + "</div>");
            return sb.toString();
        }

        public boolean isDefaultProduct() {
            return defaultProduct;
        }
    }
}
