/*
 * Admin wizard page that shows the server's current license and, where the feature set allows
 * configuring licensing, lets an administrator save a company key and license codes, fetch codes
 * from the public license server, or regenerate the server node ID. doInit builds the forms only
 * when licensing is configurable, so the form fields can stay null and doAdminPageLoad checks each
 * one before use. doAdminPageLoad applies any submitted change, then loads the stored license into
 * displayLicenseCode. print reads that field to choose between an error note showing the node ID
 * and a full license summary. If the load step has not run, the field stays null and print shows
 * the invalid-license note.
 */
package com.welvitro.ccollab.controllers;

import com.welvitro.ccollab.CollabException;
import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.database.DatabaseManager;
import com.welvitro.ccollab.datamodel.DataModelException;
import com.welvitro.ccollab.datamodel.LicenseCode;
import com.welvitro.ccollab.datamodel.LicenseManager;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.html.CommonHtml;
import com.welvitro.ccollab.html.IconImage;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.ccollab.webframework.Wizard;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.form.Form;
import com.welvitro.html.form.InputButton;
import com.welvitro.html.form.InputText;
import com.welvitro.html.form.InputTextArea;
import com.welvitro.html.table.DataColumn;
import com.welvitro.html.table.DataColumnFormatted;
import com.welvitro.html.table.DataColumnHtml;
import com.welvitro.html.table.DataTable;
import com.welvitro.util.DateFormats;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;

public class AdminLicensing extends AbstractAdminWizardPage
{
    @Override
    public String getPageTitle() {
        return "Licensing";
    }

    @Override
    public IconImage getIcon() {
        return IconImage.LICENSING;
    }

    @Override
    public String getHelpContextToken()
    {
        return "server-licensing";
    }

    @Override
    public void doInit()
    {
        super.doInit();

        // All forms and inputs are built only under this condition. Otherwise they stay null,
        // which doAdminPageLoad checks for and print avoids by testing the same condition.
        if (Product.getFeatures().canConfigureLicensing())
        {
            formLicense = new Form();
            formLicense.setName("licenseInfo");
            formLicense.setSubmitTitle("Save");
            formLicense.setHasRevert(false);
            addForm(formLicense);

            licenseKey = new InputText();
            licenseKey.setName("companykey");
            licenseKey.setTitle("Company Key");
            licenseKey.setEncodedHelpDoc("Company key supplied by " + Product.current.getCompanyNormalName() + " after purchase.<br>" +
                                             "Leave blank for trials.");
            // The defaults come from the stored system globals, so the form shows the saved key
            // and codes.
            licenseKey.setDefaultValue(engine.getSystemGlobals().getLicenseCompanyKey());
            licenseKey.setWidth(25);
            licenseKey.setMaxLength(255);
            formLicense.addInput(licenseKey);

            licenseCodes = new InputTextArea();
            licenseCodes.setName("licenseCodes");
            licenseCodes.setTitle("License Codes");
            licenseCodes.setEncodedHelpDoc("The complete list of license codes provided to you by " + Product.current.getCompanyNormalName() + ".<br>" +
                                               "This will be the same list for all of your server installations.");
            licenseCodes.setDefaultValue(engine.getSystemGlobals().getLicenseList());
            licenseCodes.setNumRows(6);
            licenseCodes.setWidth(50);
            licenseCodes.setMaxLength(4096);
            formLicense.addInput(licenseCodes);

            // The update button exists only when the server may contact the public license server.
            // Otherwise updateLicense stays null, hence the null check when the form is submitted.
            if (LicenseManager.canPhoneHome())
            {
                updateLicense = new InputButton();
                updateLicense.setName("updateLicenses");
                updateLicense.setTitle("Update from " + Product.current.getCompanyNormalName());
                updateLicense.setEncodedHelpDoc("If your server has an external Internet connection, you may press this to request updated licenses directly from " + Product.current.getCompanyNormalName());
                updateLicense.setCssClass("Button");
                formLicense.addInput(updateLicense);
            }


            // A separate form with neither a submit nor a revert button, so the reset button is
            // its only way to submit. This keeps a license Save apart from a node ID reset.
            formResetNodeId = new Form();
            formResetNodeId.setName("resetNodeId");
            formResetNodeId.setHasRevert(false);
            formResetNodeId.setHasSubmit(false);
            addForm(formResetNodeId);
            resetNodeIdButton = new InputButton();
            resetNodeIdButton.setName("resetNID");
            resetNodeIdButton.setTitle("Generate new server Node ID");
            resetNodeIdButton.setEncodedHelpDoc(
                    "<b>WARNING: Do not use this function unless you've been instructed to do so by " + Product.current.getCompanyNormalName() + " sales or technical support.</b>" +
                    "<br/><br/>" +
                    "Generates and stores a new server Node ID.  <b>This invalidates all existing licenses for this server</b>, including trial licenses." +
                    "  After regenerating the Node ID you will need to contact the " + Product.current.getCompanyNormalName() + " sales team to get a new license code.");
            resetNodeIdButton.setCssClass("Button");
            // Two confirm dialogs are joined by &&: the second appears only if the first is
            // accepted, and the click proceeds only if both are.
            resetNodeIdButton.setOnClick("return confirm('Are you sure you want to regenerate the server Node ID?  This operation will invalidate your license codes and cannot be undone.') && confirm('This operation will invalidate your license codes and cannot be undone.  Are you sure you want to regenerate the server Node ID?');");
            formResetNodeId.addInput(resetNodeIdButton);
        }
    }

    @Override
    protected Controller doAdminPageLoad(boolean fillFormSuccessful) throws CollabAdminChangeException
    {
        // fillFormSuccessful gates every change, and formLicense is null when licensing cannot be
        // configured.
        if (fillFormSuccessful && formLicense != null && formLicense.wasSubmitted())
        {
            // Give the license a company key if it doesn't have one
            String companyKey = licenseKey.getValue();
            if (StringUtils.isBlank(companyKey))
            {
                // A blank key is sent as the literal trial. For example, an empty Company Key
                // field passes trial to both license calls below.
                companyKey = "trial";
            }
            // The update button and Save share this form. The button takes precedence, so in that
            // case the typed license codes are not saved.
            if (updateLicense != null && updateLicense.wasClicked())
            {
                LicenseManager.reloadLicenseCodeFromPublicServer(engine, companyKey);
                formsRegenerate();
            }
            else
            {
                // A non-null return is an error message. It is followed by a contact line with the
                // sales phone number and email.
                String errorMessage = LicenseManager.setLicenseCodes(engine, companyKey, licenseCodes.getValue());
                if (errorMessage != null)
                {
                    appendError(errorMessage);
                    appendError("For assistance, contact " + Product.current.getCompanyNormalName() + " sales support at " + Product.current.getProductSalesPhone() + " or " + Product.current.getProductSalesEmail() + ".");
                }
            }
        }

        // Posting the form is not enough; the reset button itself must have been clicked.
        if (fillFormSuccessful && formResetNodeId != null && formResetNodeId.wasSubmitted() && resetNodeIdButton.wasClicked())
        {
            engine.getSystemGlobals().regenerateServerGuid();
            formsRegenerate();
            // The node ID is read after regeneration, so the message shows the new value.
            appendMessage("New server license Node ID: " + engine.getSystemGlobals().getServerLicenseNodeIDString());
        }


        try
        {
            // This runs on every load, after any change above, so the summary reflects codes just
            // saved or fetched. If an exception is thrown here, the field keeps its previous value
            // and the error is appended.
            displayLicenseCode = LicenseManager.getStoredLicenseCode(engine);
            // The warning appears only for a non-trial license on a trial-only database.
            if (displayLicenseCode != null && !displayLicenseCode.isTrial() && engine.isDatabaseTrialOnly())
            {
                List<String> db = Product.getFeatures().getSupportedDatabaseTokens();
                // The list of production databases depends on the feature set. Oracle and SQL
                // Server are named only when both of their tokens are supported; otherwise only
                // MySQL is named.
                if (db.contains(DatabaseManager.DB_ORACLE.getDbName()) && db.contains(DatabaseManager.DB_SQLSERVER.getDbName()))
                {
                    appendWarning("The database you have configured is for trial use only. As a licensed server, the database should be <a href=\"" +
                                  CommonHtml.getUrlToHelpPage("server-backup") + "\" " + ">migrated to a production level database</a> (MySQL, SQL Server, or Oracle) immediately.");
                }
                else
                {
                    appendWarning("The database you have configured is for trial use only. As a licensed server, the database should be <a href=\"" +
                                  CommonHtml.getUrlToHelpPage("server-backup") + "\" " + ">migrated to a production level database</a> (MySQL) immediately.");
                }
            }
        }
        catch (CollabException e)
        {
            appendError(e);
        }
        catch (DataModelException dme)
        {
            appendError(dme.getMessage());
        }
        return null;
    }

    public void print(Wizard wizard, HtmlWriter out) throws IOException
    {
        out.println("<h2>Licensing</h2>");

        CommonHtml.printTitleBoxStart(out, "Current License");
        CommonHtml.printTitleBoxStartContent(out);

        DataTable licenseData = new DataTable();
        SystemGlobals systemGlobals = getEngine().getSystemGlobals();
        String nodeId = systemGlobals.getServerLicenseNodeIDString();
        // A null license shows an error note plus a two-column table with the node ID and company
        // key, the values sales support asks for.
        if (displayLicenseCode == null)
        {
            String companyKey = systemGlobals.getLicenseCompanyKey();
            CommonHtml.printNoteBarStart(out, CommonHtml.NotebarVariant.ERROR);
            out.println("<b>License is invalid or old.</b><br><br>");
            out.println("Sales support will need your Node ID (" + nodeId + ") and Company Key (" + companyKey + ") to resolve this issue.<br>");
            out.println("Contact " + Product.current.getCompanyNormalName() + " sales support at " + Product.current.getProductSalesEmail() + " or " +
                        Product.current.getProductSalesPhone() + ".");
            CommonHtml.printNoteBarEnd(out);

            licenseData.addColumn(new DataColumnFormatted("Node ID"));
            licenseData.addColumn(new DataColumn("Company Key"));
            licenseData.addRow(nodeId, companyKey);
        }
        else
        {
            licenseData.addColumn(new DataColumn("Product"));
            licenseData.addColumn(new DataColumnHtml("Seats"));
            licenseData.addColumn(new DataColumnHtml("Seats Expire On"));
            licenseData.addColumn(new DataColumnHtml("Upgrades Expire On"));
            licenseData.addColumn(new DataColumnFormatted("Node ID"));
            licenseData.addColumn(new DataColumn("Company Key"));
            licenseData.addColumn(new DataColumn("Users Denied Access"));

            int fixed = displayLicenseCode.getNumFixedUsers();
            int floating = displayLicenseCode.getNumFloatingUsers();
            String seatString;
            // Fixed seats take precedence: any fixed count reports fixed usage and ignores
            // floating seats. For example, 10 fixed and 5 floating prints 10 fixed-seat licenses.
            if (fixed > 0)
            {
                // Seats in use is the length of the returned array.
                int inUse = LicenseCode.getFixedSeatsInUse(getEngine()).length;
                seatString = fixed + " fixed-seat licenses purchased.<br>Currently using " + inUse + " seats.";
            }
            else
            {
                int inUse = LicenseCode.getFloatingSeatsInUse(getEngine()).length;
                seatString = floating + " floating-seat licenses; currently using " + inUse + ".";
            }
            // The values follow the seven columns above in order. The last one counts users denied
            // access over a 30-day interval.
            licenseData.addRow(
                    displayLicenseCode.getProductFeatures().getName(),
                    seatString,
                    new DataTable.RawRow(formatDate(displayLicenseCode.getExpirationDate())),
                    new DataTable.RawRow(formatDate(displayLicenseCode.getUpgradeExpirationDate())),
                    nodeId,
                    displayLicenseCode.getCompanyKey(),
                    engine.getLicenseCountReachedForDaysInterval(30) + " users denied access in last 30 days."
            );
        }
        licenseData.printSideways(out, getEngine(), CollabReusable.getDefaultTextDecorator());

        CommonHtml.printTitleBoxEnd(out);

        CommonHtml.printTitleBoxStart(out, "Configuration");
        CommonHtml.printTitleBoxStartContent(out);

        // This is the same condition as in doInit, so formLicense is non-null whenever it is
        // printed. formResetNodeId is still null-checked.
        if (Product.getFeatures().canConfigureLicensing())
        {
            formLicense.printAsLongForm(this, out);
            if (formResetNodeId != null)
            {
                out.println("<br><br>");
                formResetNodeId.printAsLongForm(this, out);
            }
        }
        else
        {
            out.println("<p>The license configuration for this server installation has been hard-coded.</p>");
        }

        CommonHtml.printTitleBoxEnd(out);
    }

    private static String formatDate(Date date) {
        // Dates are always shown in UTC with a UTC suffix, whatever the server's default time
        // zone.
        return DateFormats.DATETIME.format(date, TimeZone.getTimeZone("utc")) + " UTC";
    }

    /**
     * Filled by doAdminPageLoad and read by print. Null means no valid stored license was loaded.
     */
    private LicenseCode displayLicenseCode = null;
    /**
     * This field and the input fields below are null unless licensing is configurable.
     * updateLicense is also null when the server cannot phone home.
     */
    private Form formLicense;
    private InputText licenseKey;
    private InputTextArea licenseCodes;
    private InputButton updateLicense;
    private Form formResetNodeId;
    private InputButton resetNodeIdButton;
}
