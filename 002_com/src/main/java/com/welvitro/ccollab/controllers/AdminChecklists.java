/*
 * Serves the admin page that lists checklists and lets an admin create, edit, enable or disable
 * one. doInit reads the checklistId request parameter, loads the checklist when the parameter
 * names an existing one, and builds a ChecklistEditForm. doAdminPageLoad then validates and
 * applies a submitted form, or acts on the action parameter. print renders the checklist list and,
 * when it applies, the edit form. Item inputs are named checklistItem1, checklistItem2 and so on,
 * and both the server-side form and the script it emits for adding rows in the browser rely on
 * that naming.
 */
package com.welvitro.ccollab.controllers;

import com.welvitro.ccollab.CollabException;
import com.welvitro.ccollab.datamodel.Checklist;
import com.welvitro.ccollab.datamodel.ChecklistItem;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.html.ChecklistList;
import com.welvitro.ccollab.html.CommonHtml;
import com.welvitro.ccollab.html.IconImage;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.ccollab.webframework.FormContainer;
import com.welvitro.ccollab.webframework.Wizard;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.form.Form;
import com.welvitro.html.form.InputButton;
import com.welvitro.html.form.InputHeader;
import com.welvitro.html.form.InputHidden;
import com.welvitro.html.form.InputText;
import com.welvitro.html.form.InputTextArea;
import com.welvitro.util.NumberUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

public class AdminChecklists extends AbstractAdminWizardPage
{
    /**
     * Its values are compared against "disable", "enable", "edit" and "new" in doAdminPageLoad and
     * print.
     */
    private static final String ACTION_PARAM = "action";
    private static final String SUCESS_MESSAGE = "The changes were saved successfully";

    /**
     * Null when the request has no checklistId, when the id is the new-checklist marker, or when
     * doInit stopped on an error.
     */
    private Checklist checklist;
    /**
     * Stays null when doInit reports an error, and later code checks for null before using it.
     */
    private ChecklistEditForm checklistEditForm;

    /**
     * Marker carried in the checklistId parameter and in the form's hidden field to mean a
     * checklist that doesn't exist yet.
     */
    private static final int NEW_CHECKLIST_ID = -1;
    /**
     * Fallback for parseInteger, so a non-numeric checklistId is reported as invalid instead of
     * being taken as a new checklist.
     */
    private static final int INVALID_CHECKLIST_ID = -99999;

    @Override
    public void doInit()
    {
        super.doInit();

        String checklistParam = getRequest().getParameter("checklistId");

        if (checklistParam != null)
        {
            // For example, "abc" gives -99999 and an error, "-1" leads to a blank form for a new
            // checklist, and "42" loads checklist 42.
            int checklistId = NumberUtils.parseInteger(checklistParam, INVALID_CHECKLIST_ID);

            if (checklistId == INVALID_CHECKLIST_ID)
            {
                appendError("Invalid checklist specified.  Please use the links provided.");
                // Returning here skips building the form, so checklistEditForm stays null and the
                // page shows only the list.
                return;
            }
            else if (checklistId != NEW_CHECKLIST_ID) // Looking for existing checklist
            {
                // A null result means no checklist has that id, and that case is reported below.
                checklist = getEngine().loadEngineObjectById(Checklist.class, checklistId);
                if (checklist == null)
                {
                    appendError("No checklist with id " + checklistId);
                    return;
                }
            }
        }

        // With no parameter, or with -1, checklist is null here and the form starts out blank.
        checklistEditForm = new ChecklistEditForm(getEngine(), checklist, "checklistEditForm");
        addForm(checklistEditForm);
    }

    @Override
    protected Controller doAdminPageLoad(boolean fillFormSuccessful) throws
            AbstractAdminWizardPage.CollabAdminChangeException
    {
        if (fillFormSuccessful)
        {
            // The null check covers the case where doInit stopped before building the form.
            if (checklistEditForm != null && checklistEditForm.wasSubmitted())
            {
                // Returns the message of the first rule that fails, or null when every check
                // passes.
                String error = checklistEditForm.validateInputs(this);

                if (error != null)
                {
                    appendError(error);
                    return null;
                }

                // Creates the checklist if it is new, writes the name, description and items, and
                // saves. The form is then rebuilt from the stored data so the page shows the saved
                // items plus fresh blank inputs.
                checklistEditForm.updateChecklist();
                appendMessage(SUCESS_MESSAGE);

                // Regenerate the form.
                checklistEditForm = new ChecklistEditForm(getEngine(), checklist, "checklistEditForm");
            }
        }

        // The action parameter is handled independently of any form submission in the same
        // request.
        String actionParameter = getRequest().getParameter(ACTION_PARAM);
        // The checklist != null test means disable and enable do nothing for a new or unresolved
        // checklist.
        if ("disable".equals(actionParameter) && checklist != null)
        {
            // Runs before the checklist is touched, so if it throws, the checklist is not changed.
            assertCanChange();
            checklist.setEnabled(false);
            checklist.save(true);
            appendMessage(SUCESS_MESSAGE);
        }
        else if ("enable".equals(actionParameter) && checklist != null)
        {
            assertCanChange();
            // Only enabling is checked, because enabled checklists must have unique titles and
            // disabling can't create a clash.
            if (engine.doesEnabledChecklistNameAlreadyExist(checklist.getTitle()))
            {
                appendError("You cannot have two enabled checklists with the same title, disable or rename the old checklist with this title first");
                return null;
            }
            checklist.setEnabled(true);
            checklist.save(true);
            appendMessage(SUCESS_MESSAGE);
        }
        
        return null;
    }

    @Override
    protected void print(Wizard wizard, HtmlWriter out) throws IOException, CollabException
    {
         // Title
        out.println("<h2>Checklist Configuration</h2>");

        // Checked first so that unsupported editions get only the note and neither the list nor
        // the form.
        if (!Product.getFeatures().supportsChecklists())
        {
            CommonHtml.printNoteBarStart(out, CommonHtml.NotebarVariant.ERROR);
            out.println("Checklist administration is not available in this edition of " +
                        Product.current.getProductName());
            CommonHtml.printNoteBarEnd(out);
            return ;

        }
        // Tutorial text
        printTutorial(out);
        
        // Get list of checklists
        List<Checklist> checklists = getEngine().checklistsFind(false, 1000);
        // The list is given this page's URL so its entries can link back here with parameters such
        // as checklistId and action.
        ChecklistList checklistList = new ChecklistList(getEngine(), getUrlToSelf());
        checklistList.setReviewTemplates(checklists);
        checklistList.emit(out);

        // The form is shown for action edit or new, or whenever a checklist was loaded and the
        // action is neither disable nor enable. For example, checklistId=5 with no action shows
        // the form, while checklistId=5&action=disable shows only the list.
        String actionParam = getRequest().getParameter(ACTION_PARAM);

        // Only need to output the edit form if we are editing a checklist.
        if (checklistEditForm != null && ("edit".equals(actionParam) ||
            "new".equals(actionParam) ||
            (checklist != null && !("disable".equals(actionParam) || "enable".equals(actionParam)))))
        {
            // A new checklist has no title yet, so the box gets a fixed heading.
            String title = (checklist == null) ? "New Checklist" : checklist.getTitle();
            CommonHtml.printTitleBoxStart(out, title);
            CommonHtml.printTitleBoxStartContent(out);
            checklistEditForm.printAsLongForm(this, out);
            CommonHtml.printTitleBoxEnd(out);
        }
    }

    private void printTutorial(HtmlWriter out) 
    throws IOException
    {
        CommonHtml.printTutorialBoxStart(out, false);
        out.println("<p>This wizard allows you to configure checklists and the items that they contain. You can then select to use an enabled checklist when creating or editing a review template." +
                     "You can only apply one checklist at a time to a review template. To add more items, simply click 'Add' located at the bottom of the Checklist Items section and more inputs will be shown.</p>");
        CommonHtml.printTutorialBoxEnd(out);
    }


    @Override
    public IconImage getIcon()
    {
        return IconImage.CUSTOM_FIELDS;
    }

    @Override
    protected boolean isFeatureSupported()
    {
        // Same edition check that print makes before showing anything.
        return Product.getFeatures().supportsChecklists();
    }

    @Override
    public String getHelpContextToken()
    {
        return "checklists";
    }

    @Override
    public String getPageTitle()
    {
        return "Checklists";
    }

    /**
     * Form model for a single checklist. It builds its inputs from a checklist, or blank ones when
     * the checklist is null, picks up extra item rows added in the browser, validates the values,
     * and writes them back through the engine.
     */
    public static class ChecklistEditForm extends Form
    {
        /**
         * Used as header subtext when the checklist is in use, and returned by validateInputs to
         * reject a save in that case.
         */
        private final String canNotEditErrorMessage = "You cannot modify this checklist because it is in use by an active review template. " +
                                "Disable the template or remove this checklist from it to enable editing.";
        private final String matchingTitleErrorMessage = "You cannot have two enabled checklists with the same title, disable or rename the old checklist with this title first.";
        private static final int STANDARD_INPUT_TEXT_WIDTH = 60;
        private static final String DEFAULT_WIDTH_PX = "450px";
        private static final String TEXT_AREA_HEIGHT_PX = "38px";
        /**
         * These sizes are also written into the generated script, so rows added in the browser
         * match the rows the server built.
         */
        private static final String TEXT_AREA_STYLE = "overflow-y : auto; width: " + DEFAULT_WIDTH_PX + "; height: " + TEXT_AREA_HEIGHT_PX;
        private static final String INPUT_TEXT_STYLE = "width: " + DEFAULT_WIDTH_PX;
        /**
         * Limit applied to the name, the description and every item input, and also copied into
         * the script for added rows.
         */
        private static final int STANDARD_INPUT_TEXT_MAX_LENGTH = 255;
        private static final String ADD_ITEM_INPUT_TITLE = "Add";
        /**
         * Used as the Add button's name, while ADD_ITEM_INPUT_TITLE is its visible title.
         */
        private static final String ADD_ITEM_INPUT_NAME = "Add one more field to the list";

        private Checklist checklist;
        private Engine engine;
        private InputHidden checklistIdInput;
        private InputText nameInput;
        private InputTextArea descriptionInput;
        /**
         * Item inputs in display order. The constructor fills it, loadInputData appends to it, and
         * getItemsFromInputs and checkForDuplicateItems read from it.
         */
        private List<InputTextArea> checklistItemsInputList;
        /**
         * Computed once in the constructor. When false, every text input is read-only and
         * validateInputs rejects any save.
         */
        private boolean canEditChecklist;
        private static final String ITEM_INPUT_TEXT_NAME = "checklistItem";

        public ChecklistEditForm(Engine engine, Checklist checklist, String formName)
        {
            this.engine = engine;
            this.checklist = checklist;

            setName(formName);
            
            if(checklist == null)
            {
                // Appends action=new to the form's action URL, so that after a new checklist is
                // submitted print still shows the form.
                setAction(getAction() + "?" + ACTION_PARAM + "=new");
            }

            // A new checklist is always editable. An existing one is editable only when
            // getTemplatesUsingChecklist(true, checklist) returns an empty result.
            canEditChecklist = (checklist == null) ? true : engine.getTemplatesUsingChecklist(true, checklist).isEmpty();

            //Set up the checklist id field.
            String checklistId = (checklist == null) ? Integer.toString(NEW_CHECKLIST_ID) : checklist.getId().toString();
            // Read back in createChecklistIfNotExists and validateInputs to tell a new checklist
            // from an existing one.
            checklistIdInput = new InputHidden("checklistId", checklistId);
            addInput(checklistIdInput);

            // Set up the header
            InputHeader generalHeader = new InputHeader("General Settings");
            if (!canEditChecklist)
            {
                generalHeader.setEncodedSubtext(canNotEditErrorMessage);
            }
            addInput(generalHeader);
        
            // Name input field
            nameInput = new InputText();
            nameInput.setTitle("Name");
            nameInput.setName("checklistName");
            nameInput.setValue(checklist == null ? "New Checklist" : checklist.getTitle());
            nameInput.setMinLength(0);
            nameInput.setMaxLength(STANDARD_INPUT_TEXT_MAX_LENGTH);
            nameInput.setStyle(INPUT_TEXT_STYLE);
            addInput(nameInput);

            descriptionInput = new InputTextArea();
            descriptionInput.setTitle("Description");
            descriptionInput.setName("checklistDescription");
            descriptionInput.setValue(checklist == null ? "" : checklist.getDescription());
            descriptionInput.setMinLength(0);
            descriptionInput.setMaxLength(STANDARD_INPUT_TEXT_MAX_LENGTH);
            descriptionInput.setStyle(TEXT_AREA_STYLE);
            addInput(descriptionInput);

            if (!canEditChecklist)
            {
                nameInput.setReadOnly(true);
                descriptionInput.setReadOnly(true);
            }

            // Set up the checklist items header
            InputHeader checklistHeader = new InputHeader("Checklist Items");
            if (!canEditChecklist)
            {
                checklistHeader.setEncodedSubtext(canNotEditErrorMessage);
            }
            else
            {
                checklistHeader.setEncodedSubtext("To add more items, simply click 'Add' and you will be presented with additional inputs to add more items.");
            }
            addInput(checklistHeader);

            

            // For example, a new checklist gets 10 blank inputs. An editable checklist with 3
            // items gets 13 inputs, 3 filled and 10 blank. A checklist in use with 3 items gets
            // just 3 read-only inputs.
            int numToDisplay;
            List<ChecklistItem> checklistItems;
            if (checklist == null)
            {
                numToDisplay = 10;
                checklistItems = null;
            }
            else
            {
                checklistItems = engine.getItemsForChecklist(checklist);
                if (!canEditChecklist)
                {
                    numToDisplay = checklistItems.size();
                }
                else
                {
                    numToDisplay = 10 + checklistItems.size();
                }                
            }
            checklistItemsInputList = new ArrayList<InputTextArea>(numToDisplay);
            for (int i = 0; i < numToDisplay; i++)
            {
                InputTextArea checklistItem;

                checklistItem = new InputTextArea();
                checklistItem.setTitle("Item " + Integer.toString(i + 1));
                // Names start at 1 (checklistItem1, checklistItem2, ...), and both loadInputData
                // and the generated script continue this sequence.
                checklistItem.setName(ITEM_INPUT_TEXT_NAME + Integer.toString(i + 1));


                // The checklist != null test comes first because checklistItems is null for a new
                // checklist.
                if (checklist != null && i < checklistItems.size())
                {
                    checklistItem.setDefaultValue(checklistItems.get(i).getItemName());
                }
                else
                {
                    checklistItem.setDefaultValue("");
                }

                checklistItem.setStyle(TEXT_AREA_STYLE);
                checklistItem.setMinLength(0);
                checklistItem.setMaxLength(STANDARD_INPUT_TEXT_MAX_LENGTH);
                if (!canEditChecklist)
                {
                    checklistItem.setReadOnly(true);
                }
                checklistItemsInputList.add(checklistItem);
                addInput(checklistItem);
            }
        }

        @Override
        public boolean loadInputData(FormContainer container, HttpServletRequest request)
        {
            // The base class fills the inputs built in the constructor from the request, and the
            // loop below then creates inputs only for higher-numbered names.
            boolean superResult = super.loadInputData(container, request);

            // The Add button adds one item input after the last one on the form.  The following
            // loads these fields, so no upper bound of how many fields will be on the form
            // when submitted has to be guessed.
            if (wasFormSubmitted(request.getParameterMap()))
            {
                // Only visible inputs are counted.
                int index = getInputs(true).size() - 5 + 1; // The + 1 is for the next open name/index
                String fieldValue = request.getParameter(ITEM_INPUT_TEXT_NAME + Integer.toString(index));

                // Reads consecutive names until the first one is missing. For example, if the
                // browser added checklistItem14 and checklistItem15 to a 13-input form, both
                // become inputs and the loop stops at checklistItem16, so a gap in the numbering
                // ends the scan.
                while(fieldValue != null)
                {
                    InputTextArea checklistItem = createItemListInput(fieldValue, index);
                    checklistItemsInputList.add(checklistItem);
                    addInput(checklistItem);
                    ++index;
                    fieldValue = request.getParameter(ITEM_INPUT_TEXT_NAME + Integer.toString(index));
                }
            }

            return superResult;
        }

        /**
         * Sets both the default and the current value to the submitted text, so the added row
         * keeps what the user typed when the form is printed again. Its width comes from setWidth
         * instead of the style string the constructor uses.
         */
        private InputTextArea createItemListInput(String fieldValue, int index)
        {
            InputTextArea checklistItem = new InputTextArea();
            checklistItem.setTitle("Item " + Integer.toString(index));
            checklistItem.setName(ITEM_INPUT_TEXT_NAME + Integer.toString(index));
            checklistItem.setDefaultValue(fieldValue);
            checklistItem.setValue(fieldValue);
            checklistItem.setWidth(STANDARD_INPUT_TEXT_WIDTH);
            checklistItem.setMinLength(0);
            checklistItem.setMaxLength(STANDARD_INPUT_TEXT_MAX_LENGTH);
            if(!canEditChecklist)
            {
                checklistItem.setReadOnly(true);
            }
            return checklistItem;
        }

        private InputButton createAddItemInputButton()
        {
            InputButton addItemButton = new InputButton();
            addItemButton.setName(ADD_ITEM_INPUT_NAME);
            addItemButton.setTitle(ADD_ITEM_INPUT_TITLE);
            // Returning false stops the click from submitting the form, so the new row is added
            // only in the browser.
            addItemButton.setOnClick("addItemInputRow(); return false;");

            return addItemButton;
        }

        @Override
        public void printFormSubmit(FormContainer container, HtmlWriter out, boolean enabled) throws IOException
        {
            // Register the Add button
            addSubmit(createAddItemInputButton());

            // Output all the old submits, as well as the default submit button.
            for (InputButton button : this.getSubmits())
            {
                button.printFormElement(container, out);
                out.print("&nbsp;&nbsp;&nbsp;&nbsp;");
            }
            // The default submit button is printed after the extra buttons.
            super.printFormDefaultSubmit(out, enabled);
        }

        void updateChecklist()
        {
            // Must run before updateGeneralFields, which needs a non-null checklist to set fields
            // on.
            createChecklistIfNotExists();
            updateGeneralFields();
            // Persists both the new or changed checklist and its item list.
            engine.saveAll();
        }

        private void createChecklistIfNotExists()
        {
            if (checklist == null)
            {
                // Find out if we are creating a new one
                int id = NumberUtils.parseInteger(checklistIdInput.getValue(), NEW_CHECKLIST_ID);

                if (id == NEW_CHECKLIST_ID) // Creating a new one
                {
                    // The item list is passed here and is set again by updateGeneralFields right
                    // after.
                    checklist = engine.checklistCreate(nameInput.getValue(), 
                                                        descriptionInput.getValue(),
                                                        getItemsFromInputs());
                }
            }
        }

        private void updateGeneralFields()
        {
            checklist.setTitle(nameInput.getValue());
            checklist.setDescription(descriptionInput.getValue());
            // Replaces the stored items with the non-empty input values, in input order.
            engine.setItemsForChecklist(checklist, getItemsFromInputs());
        }

        private List<String> getItemsFromInputs()
        {
            // Empty inputs are skipped but repeats are kept. For example, inputs "a", "", "b" give
            // ["a", "b"].
            List<String> stringItems = new ArrayList<String>();
            for (InputText item : checklistItemsInputList)
            {
                if (!StringUtils.isEmpty(item.getValue()))
                {
                    stringItems.add(item.getValue());
                }
            }
            return stringItems;
        }

        /**
         * Returns false at the first repeated non-empty value and true otherwise. The comparison
         * is exact, so "Item" and "item" count as different.
         */
        private boolean checkForDuplicateItems()
        {
            Set<String> itemSet = new HashSet<String>();

            for (InputText item : checklistItemsInputList)
            {
                if (!StringUtils.isEmpty(item.getValue()))
                {
                    if (!itemSet.add(item.getValue()))
                    {
                        return false;
                    }
                }
            }
            return true;
        }

        /**
         * Checks run in a fixed order (editability, at least one item, non-empty name, no
         * duplicate items, title uniqueness), and only the first failure is returned. A null
         * result means the input is valid.
         */
        public String validateInputs(Controller controller)
        {
            if (!canEditChecklist)
            {
                return canNotEditErrorMessage;
            }

            if (getItemsFromInputs().isEmpty())
            {
                return "No valid checklist items were given, there must be at least 1 item in every checklist.";
            }

            if (StringUtils.isEmpty(nameInput.getValue()))
            {
                return "Checklists must have a non-empty name.";
            }

            if (!checkForDuplicateItems())
            {
                return "You cannot have duplicate checklist items.";
            }

            // For an existing checklist, uniqueness is checked only when it is enabled and the
            // title changed, so keeping its own title never counts as a clash.
            if (checklist != null && checklist.isEnabled() && !checklist.getTitle().equals(nameInput.getValue()) && engine.doesEnabledChecklistNameAlreadyExist(nameInput.getValue()))
            {
                return matchingTitleErrorMessage;
            }

            int id = NumberUtils.parseInteger(checklistIdInput.getValue(), NEW_CHECKLIST_ID);
            // For a new checklist, any enabled checklist with the same title is a clash.
            if (checklist == null && id == NEW_CHECKLIST_ID && engine.doesEnabledChecklistNameAlreadyExist(nameInput.getValue()))
            {
                return matchingTitleErrorMessage;
            }

            return null;
        }

        @Override
        public void printAsLongForm(FormContainer container, HtmlWriter out) throws IOException
        {
            // Print the javascript
            out.printJavaScriptStart();
            // Emitted before the form so the Add button's onclick handler can find
            // addItemInputRow.
            getAddInputJS(out);
            out.printJavaScriptEnd();

            super.printAsLongForm(container, out);
        }

        private void getAddInputJS(HtmlWriter out) throws IOException
        {
            // Finds the form's table in the page by the form name followed by "Table".
            String tableId = getName() + "Table";
            out.println("function addItemInputRow() {");
            out.println("    var table = document.getElementById('" + tableId + "');");
            // New rows go into the second tbody of that table.
            out.println("    var tbody = table.getElementsByTagName('tbody')[1];"  );
            out.println("    var row = document.createElement('tr');");
            out.println("    var labelTd = document.createElement('th');");
            // The label number and the textarea name are both derived from the tbody's current row
            // count minus one, so the new textarea continues the checklistItemN sequence that
            // loadInputData reads.
            out.println("    labelTd.appendChild(document.createTextNode('Item ' + (tbody.getElementsByTagName('tr').length - 1) + ':'));");
            out.println("    var inputTd = document.createElement('td');");
            out.println("    var inputText = document.createElement('textarea');");
            out.println("    inputText.name = '" + ITEM_INPUT_TEXT_NAME + "' + (tbody.getElementsByTagName('tr').length - 1);");
            out.println("    inputText.className = 'PlainText x-form-text x-form-field';");
            out.println("    inputText.maxLength = '" + STANDARD_INPUT_TEXT_MAX_LENGTH + "';");
            // Sets wizardConfirmNavigate when the new field is edited or typed in, marking the
            // page as having changes.
            out.println("    inputText.setAttribute('onchange', 'wizardConfirmNavigate = true;');");
            out.println("    inputText.setAttribute('onkeyup', 'wizardConfirmNavigate = true;')");
            out.println("    inputText.style.width = '" + DEFAULT_WIDTH_PX + "';");
            out.println("    inputText.style.height = '" + TEXT_AREA_HEIGHT_PX + "';");
            out.println("    inputText.style.overflowY = 'auto';");
            out.println("    inputText.rows = 1;");
            out.println("    inputTd.appendChild(inputText);");
            out.println("    row.appendChild(labelTd);");
            out.println("    row.appendChild(inputTd);");
            out.println("    tbody.appendChild(row);");
            out.println("}");
        }
    }
}
