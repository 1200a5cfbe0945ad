/*
 * Replaces the drop-down items of an existing custom field, identified by its numeric ID. validate
 * refuses to run unless at least the drop-down-item option was given. execute checks that the
 * caller is an administrator and loads the field by ID. It then sends the item list to the server.
 * A non-empty message from the server is reported to the user as invalid input, and an empty or
 * null message counts as success.
 */
package com.welvitro.ccollab.client.commands.admin.config;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.client.CollabClientInvalidInputException;
import com.welvitro.ccollab.client.CollabClientMustBeAdminException;
import com.welvitro.ccollab.client.commands.Command;
import com.welvitro.ccollab.client.commands.ICommandDescriptor;
import com.welvitro.ccollab.client.commands.SimpleCommandDescriptor;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.MetaDataDescription;
import com.welvitro.ccollab.datamodel.Product;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

public class CommandCustomFieldEdit extends AbstractConfigCommand
{
    public static final ICommandDescriptor DESCRIPTOR = new SimpleCommandDescriptor(CommandCustomFieldEdit.class,
            "edit",
            "Edit an existing custom field definition",
            "Custom field ID's are displayed in the administration screens in the " +
                    Product.current.getProductName() + " web interface."
    );


    /**
     * Set from the first positional argument. It is also used in progress and error messages.
     */
    private Integer customFieldId;

    @Command.Argument
    @ValidateBean.Ordering(1)
    @ValidateBean.Description("ID of the custom field to edit")
    public void setCustomField(Integer customField)
    {
        this.customFieldId = customField;
    }

    public Integer getCustomField()
    {
        return this.customFieldId;
    }


    /**
     * Stays null unless drop-down-item is given on the command line. validate rejects the null
     * case.
     */
    private String[] dropDownItems;

    @ValidateBean.Optional
    @ValidateBean.Token("drop-down-item")
    @ValidateBean.Description("Drop-down items for a 'Drop-down List' Type custom field")
    public void setDropDownItems(String... dropDownItems)
    {
        this.dropDownItems = dropDownItems;
    }

    public String[] getDropDownItems()
    {
        return dropDownItems;
    }


    @Override
    public void validate() throws ValidateBean.ValidationException
    {
        // The base validation runs first, so its errors take precedence over the drop-down check.
        super.validate();
        // This command has nothing to do without drop-down items
        if (dropDownItems == null)
            throw new ValidateBean.ValidationException("Nothing to do!  Must specify 'drop-down-item'");
    }


    @Override
    protected void execute(IProgressMonitor monitor) throws CollabClientException
    {
        monitor.subTask("Editing custom field");
        monitor.beginTask("Editing custom field", 90);

        // The administrator check comes after beginTask but before anything is loaded from the
        // server.
        if (!getCurrentUser().isAdministrator())
            throw new CollabClientMustBeAdminException("Cannot edit server configuration");

        monitor.subTask("Loading custom field ID " + customFieldId);
        Engine engine = getEngine();
        // A null result means no custom field has this ID.
        MetaDataDescription customField = engine.loadEngineObjectById(MetaDataDescription.class, customFieldId);

        if (customField == null)
            throw new CollabClientInvalidInputException("Custom field ID " + customFieldId + " does not exist.");
        monitor.worked(10);

        monitor.subTask("Setting custom field drop-down items on the server");
        // The server reports problems as a message string rather than an exception. isNotEmpty
        // treats both null and "" as success.
        String serverErrorMessage = engine.metaDataSetSelectItems(customField, dropDownItems);
        if (StringUtils.isNotEmpty(serverErrorMessage))
            throw new CollabClientInvalidInputException(serverErrorMessage);
        // Loading takes 10 units and setting the items takes 80, which together fill the 90 begun
        // above.
        monitor.worked(80);

        // The server sent back no error message
        monitor.subTask("Configuration change successful");
        monitor.done();
    }
}
