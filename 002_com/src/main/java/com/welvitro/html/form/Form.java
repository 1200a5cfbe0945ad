package com.welvitro.html.form;

import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.webframework.FormContainer;
import com.welvitro.encoders.HtmlContentEncoder;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.table.DataColumn;
import com.welvitro.html.table.DataTable;
import com.welvitro.upload.MultipartRequestWrapper;
import com.welvitro.util.Strings;

import java.io.IOException;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.cxf.common.util.CollectionUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.owasp.esapi.ESAPI;

/**
 * A generic HTML form.
 */
public class Form {
    private static final Log LOG = LogFactory.getLog( Form.class );

    public Form()
    {
    }

    public Form( String name )
    {
        this.name = name;
    }

    public List<IFormInput> getInputs( boolean recursive )
    {
        if ( ! recursive )
            return inputs;

        // Create list with all inputs (and sub inputs)
        ArrayList<IFormInput> result = new ArrayList<>( inputs.size() );
        for ( IFormInput input : inputs )
        {
            result.add( input );
            if ( input instanceof IFormInputContainer )
                result.addAll( ( (IFormInputContainer) input ).getSub() );
        }

        return result;
    }

    public IFormInput getInputByName( String name )
    {
        for ( IFormInput input : inputs )
            if ( input.getName().equals( name ) )
                return input;

        return( null );
    }

    public void addInput( IFormInput input )
    {
        inputs.add( input );
        input.setForm( this );
    }

    public boolean removeInput( IFormInput input )
    {
        return inputs.remove( input );
    }

    public void addSubmit( InputButton submit )
    {
        submits.add( submit );
        submit.setForm( this );
    }

    public ArrayList<InputButton> getSubmits()
    {
        return submits;
    }

    /**
     * Retrieve input query string data, built from the input values (or their defaults).
     * This string can be appended to the 'action' attribute, in the form of HTTP GET parameters.
     * @return the URL-encoded name/value pairs joined with "&amp;amp;"
     */
    public String getQueryString()
    {
        StringBuilder result = new StringBuilder( 40 );
        Iterator<IFormInput> iterInputs = inputs.iterator();
        while ( iterInputs.hasNext() )
        {
            IFormInput formInput = iterInputs.next();
            result.append( HtmlWriter.urlEncode( formInput.getName() ) );
            result.append( '=' );
            String value = formInput.getValue();
            if ( value == null )
                value = formInput.getDefaultValue();
            result.append( HtmlWriter.urlEncode( value ) );

            if ( iterInputs.hasNext() )
                result.append( "&amp;" );
        }

        return result.toString();
    }

    /**
     * Retrieve form data for GET or POST
     * @param data Map(String name, String value) to populate
     * @param includeDefaults If true include default values
     * @param withSubmitted If true add the form's "submitted" marker
     */
    public void getFormData( Map<String, String> data, boolean includeDefaults,
                             boolean withSubmitted )
    {
        for ( IFormInput input : getInputs( false ) )
        {
            if ( input instanceof IFormInputContainer )
            {
                IFormInputContainer inputMulti = (IFormInputContainer) input;
                data.putAll( inputMulti.getFormData( includeDefaults ) );
            }
            else
            {
                String value = input.getValue();
                if ( value != null )
                {
                    if ( includeDefaults || !isInputValueDefault( value, input.getDefaultValue() ) )
                        data.put( input.getName(), value );
                }
            }
        }
        if ( withSubmitted )
            data.put( "formSubmitted" + getName(), "1" );
    }

    static boolean isInputValueDefault( String value, String defaultValue )
    {
        if ( value == null )
            return true;
        if ( value.equals( defaultValue ) )
            return true;
        if ( value.length() == 0  &&  defaultValue == null )
            return true;
        return false;
    }
    /**
     * Fill input fields with request data
     * @param container
     *            The container receiving error messages
     * @param request
     *            The request the data is read from
     * @return false, if some form field has an invalid value
     */
    public boolean loadInputData( FormContainer container, HttpServletRequest request )
    {
        boolean result = true;
        // Try to load data from request
        Map inputData = request.getParameterMap();

        // Is this form active - did the reader submit it?
        if ( wasFormSubmitted( inputData ) )
        {
            // Was the form submitted with its own method?
            if ( method.equals( request.getMethod()) )
            {
                submitted = true;
            }
            else
            {
                LOG.info( "Invalid submission method: form " + name + " should be submitted with method " + method );
            }

            if ( ! isTokenValid( inputData, request, false )
                    && "POST".equals( request.getMethod()) )
            {
                LOG.info( "Invalid security token: form " + name );
                container.appendError("Invalid security token: form security token is not valid anymore. Try to perform action one more time.");
                result = false;
            }

            // Fill inputs with web data
            for( IFormInput input : getInputs( true ) )
            {
                Object rawValue = inputData.get( input.getName() );

                // Check if input data was submitted
                if ( rawValue != null )
                {
                    String[] valueArray;
                    if ( rawValue instanceof String[] )
                        valueArray = (String[]) rawValue;
                    else
                        valueArray = new String[] { rawValue.toString() };
                    if ( input instanceof IInputMultiValued )
                        ( (IInputMultiValued) input ).setValueArray( valueArray );
                    else
                        input.setValue( valueArray[0] );

                    String validationError = input.validate();
                    if (validationError != null)
                    {
                        registerValidationError( container, input, validationError );
                        result = false;
                    }
                }

                // Load data from file
                else if ( request instanceof MultipartRequestWrapper )
                {
                    MultipartRequestWrapper wrapper = (MultipartRequestWrapper) request;
                    FileItem item = wrapper.getUploadFile( input.getName() );
                    if ( item != null )
                    {
                        try
                        {
                            input.setInputStream( item.getInputStream() );
                            input.setValue( item.getName() );
                        }
                        catch (IOException ioe )
                        {
                            container.appendError( "Error uploading file: "
                                    + item.getName() );
                        }
                    }

                    String validationError = input.validate();
                    if (validationError != null)
                    {
                        registerValidationError( container, input, validationError );
                        result = false;
                    }
                }

                else if ( input instanceof InputCheckbox )
                {
                    // Setting checkbox to false happens if the checkbox
                    // wasn't checked at browser
                    ( (InputCheckbox) input ).setChecked( false );
                }
            }

            // Determine button name
            if ( ! inputData.containsKey( "buttonSubmit" ) )
            {
                // Look for the submitted button among the extra submit buttons
                for ( InputButton button : submits )
                {
                    // Regular buttons submit their name
                    if ( inputData.containsKey( button.getName() ) )
                    {
                        submittedButton = button.getTitle();
                        break;
                    }

                    // Image buttons submit their name with a ".x" suffix
                    if ( inputData.containsKey( button.getName()
                            + ".x" ) )
                    {
                        submittedButton = button.getTitle();
                        break;
                    }
                }

                // Not always buttons are turned into submits, therefore look for them here!
                if ( null == submittedButton )
                {
                    for ( IFormInput input : inputs )
                    {
                        if ( input instanceof InputButton )
                        {
                            InputButton button = (InputButton) input;
                            if ( inputData.containsKey( button.getName() ) )
                            {
                                // For every button we need to store the title in 'submittedButton'.
                                submittedButton = button.getTitle();
                            }
                        }
                    }
                }
            }

            // The default submit button was used
            else
            {
                submittedButton = getSubmitTitle();
            }

            if (result) {
                // Verify contents
                validate( container );
                result = ! hasValidationErrors();
            }

            // Can only reset token if form is processed successfully -
            // otherwise, we have a problem with form resubmission in
            // case the page is refreshed.
            if (result) {
                resetToken( request );
            }
        }

        return result;
    }

    /**
     * @return whether form was submitted, based on given HTTP parameters. The form is considered to
     * be submitted if its properties are submitted as HTTP parameters.
     */
    protected boolean wasFormSubmitted( Map inputData )
    {
        // When a form is submitted a hidden field with its name is
        // transferred to the server. If the field is not present in the
        // web map, the form is considered to be not submitted
        // indicates if the form was submitted
        boolean submitted = inputData.get( "formSubmitted" + getName() ) != null;
        return submitted;
    }

    public void validate(FormContainer container)
    {
    }

    /** @return True, if the form has error contents. */
    public boolean hasValidationErrors()
    {
        return ! validationErrors.isEmpty();
    }

    /** @return Validation errors grouped by input (never null)*/
    public Map<IFormInput, List<String>> getValidationErrors() {
        return Collections.unmodifiableMap( validationErrors );
    }

    /**
     * Log the input error, and highlight the erroneous input in the HTML form.
     *
     * @see #getValidationErrors()
     * @param input Identifies the IFormInput object that failed validation (null means general form
     * validation failure).
     * @param error  The decoded error message.
     */
    public void registerValidationError( FormContainer container, IFormInput input, String error ) {
        if ( StringUtils.isNotBlank( error ) )
        {
            String encodedError = CollabReusable.getDefaultTextDecorator().decorate( error, HtmlContentEncoder.INSTANCE );
            if ( input != null )
            {
                if ( ! validationErrors.containsKey( input ) )
                    validationErrors.put( input, new ArrayList<String>() );

                validationErrors.get( input ).add( encodedError );

                container.appendError( "Invalid input: " + ESAPI.encoder().encodeForHTML( input.getTitle() ) + ": " + encodedError );
            }
            else
                container.appendError( "Invalid input: " + encodedError );
        }
    }

    /**
     * Sets all inputs as read-only and hides the submit and revert buttons
     */
    public void setAllReadOnly()
    {
        for ( IFormInput input : getInputs( false) )
        {
            input.setReadOnly( true );
        }

        setHasSubmit( false );
        setHasRevert( false );
    }

    /**
     * Sets all inputs whose titles are not listed as read-only
     */
    public void setAllReadOnlyExcept( String...inputTitles )
    {
        if ( inputTitles == null )
        {
            setAllReadOnly();
            return;
        }

        for ( IFormInput input : getInputs( false) )
        {
            boolean excludeField = ArrayUtils.contains( inputTitles, input.getTitle() );
            if ( ! excludeField ) {
                input.setReadOnly( true );
            }
        }
    }

    public void clear()
    {
        for ( IFormInput input : getInputs( false ) )
            if ( input.isVisible() )
                input.setValue( null );
    }

    public void appendOnChange( String onChange )
    {
        for ( IFormInput input : getInputs( true ) )
            if ( input.isVisible() )
                input.setOnChange( input.getOnChange() + onChange );
    }

    ////////////////////////////////////////////////////////////////////////
    // Print section
    ////////////////////////////////////////////////////////////////////////

    /**
     * Print start of form, hidden fields, etc.
     */
    public void printFormStart( FormContainer container, HtmlWriter out ) throws IOException
    {
        String onSubmitFunctionName = printOnFormButtonHandler( out, "onSubmit", getOnSubmit() );

        out.println(
            "<form name=\""
                + getName()+ "\" "
                + "enctype=\""
                + getEncType()
                + "\" "
                + "accept-charset=\"UTF-8\" "
                + "id=\""
                + getName()
                + "\" "
                + "method=\""
                + getMethod()
                + "\" "
                + "action=\""
                + getAction()
                + "\" "
                + "onSubmit=\"return "
                + onSubmitFunctionName
                + "( this );\">" );
        out.println( "<input type=\"hidden\" name=\"formSubmitted"
            + getName()
            + "\" value=\"1\">" );

        // security token checked when the form is submitted
        out.println("<input type=\"hidden\" name=\"collaborator.security.token\" value=\""
            + saveToken( container.getRequest() ) + "\">");

        // Preserve state
        for( Map.Entry<String, String> pair: container.getPageState().getStateVariables().entrySet() )
        {
            String name = pair.getKey();

            // By including state variables that have the same name as a form input, this will
            // prevent user input typed in the form from showing up in the request.  Avoid this if
            // the form does not overlay any state variables we should preserve.
            if ( getInputByName( name ) != null )
                continue;

            // Prefix all state variables except "page" with pv_
            if ( ! name.equals( "page" ) )
                name = "pv_" + name;
            out.println( "<input type=\"hidden\" name=\"" + name + "\" value=\""
                            + HtmlWriter.quotedEncode( HtmlWriter.xmlEncode( pair.getValue() ) ) + "\">" );
        }

        // Preserve scroll
        if ( isScrollPreserved() )
        {
            out.println( "<input type=\"hidden\" name=\"offsetX\" value=\"0\">" );
            out.println( "<input type=\"hidden\" name=\"offsetY\" value=\"0\">" );
        }

        // Print invisible inputs now
        for ( IFormInput input : getInputs( false ) )
            if ( ! input.isVisible() )
                input.printFormElement( container, out );
    }

    private String printOnFormButtonHandler( HtmlWriter out, String buttonName, String onButtonAction )
        throws IOException
    {
        String onFormButtonFunctionName = buttonName + getName();
        // Print checks
        out.printJavaScriptStart();
        out.println( "function "
            + onFormButtonFunctionName
            + "( form ) {" );

        for ( IFormInput input : getInputs( true ) )
        {
            if ( input.getName().length() > 0  &&  input.isVisible() )
            {
                String javascript = getValidationJavascript( input, out );
                if ( StringUtils.isNotBlank( javascript ) )
                {
                    out.println( "try { " );
                    out.println( javascript );
                    out.println( "}catch ( e ){} " );
                }
            }
        }

        // Preserve the scroll position before submitting
        if ( scrollPreserved && out.getBrowser().jsSupportsScrollTo() )
            out.println( "if ( ! preserveScroll( form ) ) return false;" );

        // add the custom button handler code
        if ( onButtonAction.length() > 0 )
            out.println( onButtonAction );

        out.println( "return true; }" );
        out.printJavaScriptEnd();

        return onFormButtonFunctionName;
    }

    private static String getValidationJavascript( IFormInput input, HtmlWriter out ) throws IOException
    {
        StringWriter sWriter = new StringWriter();
        HtmlWriter hWriter = new HtmlWriter( sWriter, out.getBrowser() );
        input.printValidationJavascript( hWriter );
        return sWriter.toString();
    }

    private String getStyleClass( String baseClass )
    {
        if ( StringUtils.isNotBlank( getCssClass() ) )
        {
            return baseClass + " " + getCssClass();
        }

        return baseClass;
    }

    private String getEncType()
    {
        for ( IFormInput input : getInputs( false ) )
            if ( input.isMultipart() )
                return "multipart/form-data";

        return "application/x-www-form-urlencoded;charset=UTF-8";
    }

    /**
     * Print end of form
     */
    public void printFormEnd( FormContainer container, HtmlWriter out ) throws IOException
    {
        out.println( "</form>" );

        // Add focus where necessary
        if ( isFocusOnLoad() )
        {
            // Search for an edit field
            IFormInput firstVisibleInput = null;
            for ( IFormInput input : getInputs( true ) )
            {
                if ( input.isVisible() )
                {
                    firstVisibleInput = input;
                    break;
                }
            }

            if ( firstVisibleInput != null )
            {
                out.printJavaScriptStart();
                out.println( "setFocusSupreme( document."
                    + getName()
                    + "."
                    + firstVisibleInput.getName()
                    + " );" );
                out.printJavaScriptEnd();
            }
        }
    }

    public void printFormTitle( FormContainer container, HtmlWriter out ) throws IOException
    {
        // Print title
        if ( getEncodedTitle().length() > 0 )
        {
            out.println( "<h2>" );
            out.println( getEncodedTitle() );
            out.println( "</h2>" );
        }

        // Print subtitle
        if ( getEncodedSubTitle().length() > 0 )
        {
            out.println( "<p class=Prose>" );
            out.println( getEncodedSubTitle() );
            out.println( "</p>" );
        }
    }

    /**
     * Print submit button with all acompaning submit buttons
     */
    public void printFormSubmit( FormContainer container, HtmlWriter out, boolean enabled )
        throws IOException
    {
        for ( InputButton button : submits )
            button.printFormElement( container, out );
        printFormDefaultSubmit( out, enabled );
    }

    /**
     * Print the default submit button
     */
    public void printFormDefaultSubmit( HtmlWriter out, boolean enabled ) throws IOException
    {
        if ( hasSubmit() )
        {
            out.print( "<input type=\"submit\" name=\"buttonSubmit\" value=\""
                + getSubmitTitle()
                + "\" class=\"Button\"" );
            if ( !enabled )
                out.print( " disabled" );
            out.println( ">" );
        }
    }

    public void printFormSubmit( FormContainer container, HtmlWriter out ) throws IOException
    {
        printFormSubmit( container, out, enabled );
    }

    public void printFormRevert( FormContainer container, HtmlWriter out ) throws IOException
    {
        out.println( "<input type=\"Button\" value=\"Revert\" "
            + "onClick=\"this.form.reset();\""
            + " class=\"Button\"" + ">" );
    }

    public void printAsLongForm( FormContainer container, HtmlWriter out ) throws IOException
    {
        printAsLongForm( container, out, true, true, 1 );
    }

    public void printAsLongForm( FormContainer container, HtmlWriter out, boolean showTitles )
        throws IOException
    {
        printAsLongForm( container, out, showTitles, true, 1 );
    }

    public void printAsLongForm( FormContainer container, HtmlWriter out, boolean showTitles, boolean showAllButtonRows )
        throws IOException
    {
        printAsLongForm( container, out, showTitles, showAllButtonRows, 1 );
    }

    public void printAsLongForm( FormContainer container, HtmlWriter out, boolean showTitles, boolean showAllButtonRows,
                                 int numColumns )
        throws IOException
    {
        boolean hadHeaders = false;
        int colSpanAll = numColumns * 2;
        String styleClass = "PromptTable";
        if ( isCondensed() )
        {
            styleClass += " PromptTableCondensed";
        }

        // Print title and start of form
        printFormStart( container, out );
        printFormTitle( container, out );

        // print inputs as form
        out.println( "<table id=\"" + getName() + "Table\" class=\"" + getStyleClass( styleClass )
            + "\" cellspacing=0 cellpadding=0>" );
        out.println( "<tbody>" );

        int col = 0;
        boolean isFirstDivider = true;
        for ( IFormInput input : inputs )
        {
            if ( input.isVisible() )
            {
                if ( input instanceof InputHeader )
                {
                    printDrainColumnRow( out, col, numColumns );
                    col = 0;

                    if ( hadHeaders  &&  showAllButtonRows )
                        printLongFormButtonRow( container, out, colSpanAll );

                    if ( isFirstDivider )
                    {
                        out.print( "<tr><td class=\"SectionDivider First\" colspan=\""
                            + colSpanAll + "\"><h3>" );
                        isFirstDivider = false;
                    }
                    else
                        out.print( "<tr><td class=\"SectionDivider\" colspan=\"" + colSpanAll + "\"><h3>" );
                    input.printFormElement( container, out );
                    out.println( "</h3>" );
                    if ( input.getEncodedSubtext().length() > 0 )
                    {
                        out.println( "<h4>" );
                        out.println( input.getEncodedSubtext() );
                        out.println( "</h4>" );
                    }

                    out.println( "</td></tr>" );
                    hadHeaders = true;
                    continue;
                }
                else if ( input instanceof InputGroup )
                {
                    // this start new tbody element in the table, so bail out of any new rows
                    // we were in right now and group the inputs that follow in a tbody element.
                    printDrainColumnRow( out, col, numColumns );
                    col = 0;
                    InputGroup inputGroup = ( (InputGroup) input );
                    String showClass = inputGroup.isShown() ? "show" : "hide";
                    out.print( "</tbody><tbody id=\"" + this.getName() + "-" + input.getName() + "\""
                        + " class=\"inputgroup " + showClass + "\" >" );
                    continue;
                }
                col = printInputInLongForm( container, out, showTitles, numColumns, col, input );
            }
        }

        printDrainColumnRow( out, col, numColumns );
        printLongFormButtonRow( container, out, colSpanAll );
        out.println( "</tbody>" );
        out.println( "</table>" );

        // Finish form
        printFormEnd( container, out );
    }

    public void printGroupAsLongForm( FormContainer container, HtmlWriter out, String groupName ) throws IOException
    {
        printGroupAsLongForm( container, out, groupName, true, 1 );
    }

    public void printGroupAsLongForm( FormContainer container, HtmlWriter out, String groupName, boolean showTitles )
        throws IOException
    {
        printGroupAsLongForm( container, out, groupName, showTitles, 1 );
    }

    public void printGroupAsLongForm( FormContainer container, HtmlWriter out, String groupName, boolean showTitles,
                                      int numColumns )
        throws IOException
    {

        String styleClass = "PromptTable";
        if ( isCondensed() )
            styleClass += " PromptTableCondensed";

        out.print( "<table id=\"" ).print( getName() ).print( Strings.toJavaIdentifier(groupName) ).print( "Table\" class=\"" ).print( getStyleClass( styleClass ) ).println(
                "\" cellspacing=0 cellpadding=0>" );
        boolean inGroup = false;
        int col = 0;
        for ( IFormInput input : inputs )
        {
            if ( input instanceof InputGroup )
            {
                if ( inGroup )
                    break;

                if ( StringUtils.equals( input.getName(), groupName ) )
                {
                    inGroup = true;
                    out.print( "<tbody id=\"" ).print( getName() ).print( "-" ).print( input.getName() ).println( "\" class=\"inputgroup\" >" );
                }
            }
            else if ( ! ( input instanceof InputHeader )  &&  inGroup)
            {
                col = printInputInLongForm( container, out, showTitles, numColumns, col, input );
            }
        }

        if ( inGroup )
        {
            out.println( "</tbody>" );
        }

        out.println( "</table>" );
    }

    private int printInputInLongForm( FormContainer container, HtmlWriter out, boolean showTitles, int numColumns,
                                      int col, IFormInput input )
        throws IOException
    {
        // Validation errors - change color of prompt
        String cssClass;
        if ( validationErrors.containsKey( input ) )
            cssClass = " class=\"ValidationFailed\" ";
        else
            cssClass = "";

        if ( col == 0 )
            out.println( "<tr>" );
        out.print( "<th" + cssClass + ">" );
        if ( input.isLabeled() && showTitles && ! StringUtils.isBlank( input.getTitle() ) )
        {
            out.print( ESAPI.encoder().encodeForHTML( input.getTitle() ) );
            out.print( ":" );
        }
        else
            out.print( "&nbsp;" );
        out.println( "</th><td" + cssClass + ">" );
        input.printFormElement( container, out );
        if ( input.getEncodedHelpDoc().length() > 0 )
        {
            out.println( "<div class=Description>" );
            out.print( input.getEncodedHelpDoc() );
            out.println( "</div>" );
        }

        // Sub text
        if ( input.getEncodedSubtext().length() > 0 )
        {
            out.println( "<div class=Description>" );
            out.print( input.getEncodedSubtext() );
            out.println( "</div>" );
        }

        out.println( "</td>" );
        if ( ++col == numColumns )
        {
            out.println( "</tr>" );
            col = 0;
        }
        return col;
    }

    private void printDrainColumnRow( HtmlWriter out, int col, int numColumns )
        throws IOException
    {
        if ( col == 0 )
        {
            return; // we already have closed prior row, nothing to do.
        }

        while ( col++ < numColumns )
        {
            out.print( "<td>&nbsp;</td><td>&nbsp;</td>" );
        }

        out.println( "</tr>" );
    }

    private void printLongFormButtonRow( FormContainer container, HtmlWriter out, int colSpan )
        throws IOException
    {
        out.println( "</tbody>" );

        // Print submit button if required
        if ( hasSubmit() || hasRevert() )
        {
            out.println( "<tbody>" );
            out.println( "<tr>" );
            out.println( "<td></td>" );
            out.println( "<td colspan=" + ( colSpan - 1 ) + ">" );
            printFormSubmit( container, out );
            if ( hasRevert() )
            {
                out.println( "&nbsp;&nbsp;&nbsp;&nbsp;" );
                printFormRevert( container, out );
            }
            out.println( "</td>" );
            out.println( "</tr>" );
        }
    }

    public void printAsWideForm( FormContainer container, HtmlWriter out ) throws IOException
    {
        printFormStart( container, out );

        // Print title
        printFormTitle( container, out );

        // print inputs as form
        if ( inputs.size() > 0 )
        {
            out.println( "<table class=\"" + getStyleClass( "DataTable" ) + "\" cellspacing=0 cellpadding=0>" );

            // Field titles
            out.println( "<tr>" );
            for ( IFormInput input : inputs )
            {
                if ( input.isVisible() )
                {
                    // validation errors? Change color of prompt
                    String cssClass = "";
                    if ( validationErrors.containsKey( input ) )
                        cssClass = " class=ValidationFailed ";

                    out.print( "<th " + cssClass + " align=left>" );

                    out.print( ESAPI.encoder().encodeForHTML( input.getTitle() ) );

                    out.println( "</th>" );
                }
            }

            if ( hasSubmitControls() )
                out.println( "<th>&nbsp;</th>" );
            out.println( "</tr><tr>" );
            for ( IFormInput input : inputs )
            {
                if ( input.isVisible() )
                {
                    // validation errors? Change color of prompt
                    String cssClass = "";
                    if ( validationErrors.containsKey( input ) )
                        cssClass = " class=ValidationFailed ";

                    out.println( "<td " + cssClass + " >" );

                    input.printFormElement( container, out );

                    // Sub text
                    if ( input.getEncodedSubtext().length() > 0 )
                    {
                        out.println( "<br><div class=Description>" );
                        out.print( input.getEncodedSubtext() );
                        out.println( "</div>" );
                    }

                    out.println( "</td>" );
                }
            }

            if ( hasSubmitControls() )
            {
                out.println( "<td>" );
                printFormSubmit( container, out );
                out.println( "</td>" );
            }

            out.println( "</tr></table>" );
        }
        else
            printFormSubmit( container, out );

        // Finish form
        printFormEnd( container, out );
    }

    /**
     *
     * @param container
     * @param out
     * @param numColumns Number of columns in the form
     * @throws IOException
     */
    public void printAsColumnedForm( FormContainer container, HtmlWriter out, int numColumns ) throws IOException
    {
        String cssStyle;

        // Print title and start of form
        printFormStart( container, out );
        printFormTitle( container, out );

        // print inputs as form
        out.println( "<table class=DataTable cellspacing=0 cellpadding=0>" );

        // Field titles
        out.println( "<tr>" );

        int colCount = 0;
        for ( IFormInput input : inputs )
        {
            if ( !input.isVisible() ) continue;

            cssStyle = "";
            if ( validationErrors.containsKey( input ) )
                cssStyle = " class=ValidationError ";
            out.print( "<th align=left " + cssStyle + ">" );
            out.print( ESAPI.encoder().encodeForHTML( input.getTitle() ) );
            out.println( "</th>" );
            if ( ++colCount == numColumns ) break;
        }

        out.println( "</tr><tr>" );
        colCount = 0;
        for ( IFormInput input : inputs )
        {
            if ( !input.isVisible() ) continue;

            if ( ++colCount > numColumns )
            {
                out.println( "</tr><tr>" );
                colCount = 1;
            }

            cssStyle = "";
            if ( validationErrors.containsKey( input ) )
                cssStyle = " class=ValidationError ";
            out.println( "<td" + cssStyle + ">" );

            input.printFormElement( container, out );

            // Sub text
            if ( input.getEncodedSubtext().length() > 0 )
            {
                out.println( "<br><div class=Description>" );
                out.print( input.getEncodedSubtext() );
                out.println( "</div>" );
            }

            out.println( "</td>" );
        }

        // Ensure correct number of columns
        colCount = 0;
        out.println( "</tr><tr>" );
        out.print( "<td>" );
        printFormSubmit( container, out );
        out.println( "</td>" );
        colCount++;
        if ( hasRevert() )
        {
            out.print( "<td>" );
            printFormRevert( container, out );
            out.println( "</td>" );
            colCount++;
        }

        for ( ; colCount < numColumns; colCount++ )
            out.println( "<td></td>" );

        out.println( "</tr></table>" );

        // Finish form
        printFormEnd( container, out );
    }

    /**
     * Prints a group from this form as a grid: the titles of the first row of items, then the items.
     * This is a little different from printAsWideForm, in that the items don't stretch across the
     * page but fill in from left to right.
     *
     * @param out
     * @throws IOException
     */
    public void printGroupAsColumnedForm( FormContainer container, HtmlWriter out, String groupName, int numColumns )
        throws IOException
    {
        out.println( "<table class=\"DataTable\" cellspacing=\"0\" cellpadding=\"0\">" );

        // Field titles
        out.println( "<tr>" );
        String cssStyle;
        int colCount = 0;
        boolean inGroup = false;
        for ( IFormInput input : inputs )
        {
            if ( input instanceof InputGroup )
            {
                if ( ! inGroup )
                {
                    if ( StringUtils.equals( input.getName(), groupName ) )
                        inGroup = true;
                }
                else
                    break;
            }
            else if ( ! ( input instanceof InputHeader ) && inGroup )
            {
                if ( !input.isVisible() ) continue;

                cssStyle = "";
                if ( validationErrors.containsKey( input ) )
                    cssStyle = " class=ValidationError ";
                out.print( "<th align=left " + cssStyle + ">" );
                out.print( ESAPI.encoder().encodeForHTML( input.getTitle() ) );
                out.println( "</th>" );
                if ( ++colCount == numColumns ) break;
            }
        }

        out.println( "</tr><tr>" );
        colCount = 0;
        inGroup = false;
        for ( IFormInput input : inputs )
        {
            if ( input instanceof InputGroup )
            {
                if ( ! inGroup )
                {
                    if ( StringUtils.equals( input.getName(), groupName ) )
                        inGroup = true;
                }
                else
                    break;
            }
            else if ( ! ( input instanceof InputHeader ) && inGroup )
            {
                if ( !input.isVisible() ) continue;

                if ( ++colCount > numColumns )
                {
                    out.println( "</tr><tr>" );
                    colCount = 1;
                }

                cssStyle = "";
                if ( validationErrors.containsKey( input ) )
                    cssStyle = " class=ValidationError ";
                out.println( "<td" + cssStyle + ">" );

                input.printFormElement( container, out );

                // Sub text
                if ( input.getEncodedSubtext().length() > 0 )
                {
                    out.println( "<br><div class=Description>" );
                    out.print( input.getEncodedSubtext() );
                    out.println( "</div>" );
                }

                out.println( "</td>" );
            }
        }

        colCount = 0;
        out.println( "</tr></table>" );
    }

    /**
     * Prints the form as a rowed form with n number of columns, and a number of rows given
     * by (visible inputs - inputs not in columns) / columns.
     * The first inputsNotInColumns inputs are printed in a separate table above the rows.
     *
     * @param container Container of where the form is located.
     *
     */
    public void printAsRowedForm( FormContainer container, HtmlWriter out, String[] columnHeaders,
                                  int inputsNotInColumns, boolean repeatHeaders ) throws IOException
    {
        ArrayList<IFormInput> visibleInputs = new ArrayList<IFormInput>();
        HashSet<IFormInput> hiddenInputs = new HashSet<IFormInput>();
        for ( IFormInput input : inputs )
        {
            if ( input.isVisible() )
            {
                visibleInputs.add( input );
            }
            else
            {
                hiddenInputs.add( input );
            }

        }

        int numColumns = columnHeaders.length;
        int numRows = ( visibleInputs.size() - inputsNotInColumns ) / numColumns;

        String styleClass = "DataTable";
        if ( isCondensed() )
            styleClass += " DataTableCondensed";

        // Print title and start of form
        printFormStart( container, out );
        printFormTitle( container, out );
        for ( IFormInput input: hiddenInputs )
        {
            input.printFormElement( container, out );
        }

        // print inputs that go above the data rows
        if ( inputsNotInColumns > 0 )
        {
            out.println( "<table class=\"" + getStyleClass( styleClass ) + "\" cellspacing=0 cellpadding=0>" );
            for ( int idx = 0; idx < inputsNotInColumns; idx++ )
            {
                IFormInput input = inputs.get( idx );
                // Validation errors - change color of prompt
                String cssClass;
                if ( validationErrors.containsKey( input ) )
                    cssClass = " class=\"ValidationFailed\" ";
                else
                    cssClass = "";

                out.println( "<tr>" );
                out.print( "<th" + cssClass + ">" );
                if ( input.isLabeled() && ! StringUtils.isBlank( input.getTitle() ) )
                {
                    out.print( ESAPI.encoder().encodeForHTML( input.getTitle() ) );
                    out.print( ":" );
                }
                else
                    out.print( "&nbsp;" );
                out.println( "</th><td" + cssClass + ">" );
                input.printFormElement( container, out );
                if ( input.getEncodedHelpDoc().length() > 0 )
                {
                    out.println( "<div class=Description>" );
                    out.print( input.getEncodedHelpDoc() );
                    out.println( "</div>" );
                }

                // Sub text
                if ( input.getEncodedSubtext().length() > 0 )
                {
                    out.println( "<div class=Description>" );
                    out.print( input.getEncodedSubtext() );
                    out.println( "</div>" );
                }

                out.println( "</td></tr>" );
            }

            out.println( "</table>" );
            out.println( "<br>" );
        }

        // print inputs in rowed format
        out.println( "<table class=\"" + styleClass + "\" cellspacing=0 cellpadding=0>" );

        if ( !repeatHeaders )
        {
            out.println( "<tr><th></th>" );

            // Print column titles
            for ( int k = 0; k < numColumns; k++ )
                out.println( "<th align=left>"
                    + CollabReusable.getFormattedHtml( columnHeaders[k] ) + "</th>" );
            out.println( "</tr>" );
        }

        int idxColumn;
        int idxInput = inputsNotInColumns;
        IFormInput lastInput = null;
        for ( int idx = inputsNotInColumns; idx < visibleInputs.size(); idx++ )
        {
            // calculate column
            idxColumn = ( idx - inputsNotInColumns ) % numColumns;

            if ( idxColumn == 0 )
            {
                // calculate new row starting input
                idxInput = ( ( idx - inputsNotInColumns ) / numColumns ) + inputsNotInColumns;
            }

            // calculate input to print
            IFormInput input = visibleInputs.get( idxInput );

            // start a new row
            if ( idxColumn == 0 )
            {
                // end last row if we need to
                if ( idx > inputsNotInColumns )
                {
                    out.println( "</tr>" );
                    if (repeatHeaders)
                    {
                        // re-print help description
                        out.print( "<tr><td style=\"margin-top: 0px; padding-top: 0px;\" colspan="
                            + numColumns + "><div class=Description style=\"margin-bottom: 2ex;\">" );
                        out.print( lastInput.getEncodedHelpDoc() );
                        out.println( "</div></td></tr>" );
                    }
                }

                if (repeatHeaders)
                {
                    out.println( "<tr><th>&nbsp;</th>" );
                    // Print column titles
                    for ( int k = 0; k < numColumns; k++ )
                        out.println( "<th>" + CollabReusable.getFormattedHtml( columnHeaders[k] ) + "</th>" );
                    out.println( "</tr>" );
                }

                // row title, spanning the help row when headers are repeated
                int titleRowSpan = repeatHeaders ? 2 : 1;
                out.print( "<tr><th rowspan=" + titleRowSpan + " style=\"vertical-align: top; text-align: right;\">"
                        + ESAPI.encoder().encodeForHTML( input.getTitle() ) + ":" );
                // single inline help description for the whole row/column
                if ( ! repeatHeaders && input.getEncodedHelpDoc().length() > 0 )
                {
                    out.print( "<br><div class=Description>" );
                    out.print( input.getEncodedHelpDoc() );
                    out.print( "</div>" );
                }
                out.println( "</th>" );
            }

            // Validation errors - change color of prompt
            String cssClass = "";
            if ( validationErrors.containsKey( input ) )
                cssClass = " class=ValidationFailed ";

            out.print( "<td" + cssClass + ">" );
            input.printFormElement( container, out );

            // Subtext
            if ( input.getEncodedSubtext().length() > 0 )
            {
                out.print( "<br><div class=Description>" );
                out.print( input.getEncodedSubtext() );
                out.print( "</div>" );
            }

            out.println( "</td>" );

            lastInput = input;
            idxInput = idxInput + numRows;
        }

        out.println( "</tr>" );
        // Add the subtext description at the bottom of the column if the header is replicated since
        // inline help descriptions are not supported for rows
        if ( repeatHeaders )
        {
            // re-print help description
            out.print( "<tr><td style=\"margin-top: 0px; padding-top: 0px;\" colspan="
                + numColumns + "><div class=Description style=\"margin-bottom: 2ex;\">" );
            out.print( lastInput.getEncodedHelpDoc() );
            out.println( "</div></td></tr>" );
        }

        out.println( "<tr><td></td>" );
        out.print( "<td colspan=" + numColumns + ">" );
        printFormSubmit( container, out );
        if ( hasRevert() )
        {
            out.println( "&nbsp;&nbsp;&nbsp;&nbsp;" );
            printFormRevert( container, out );
        }
        out.println( "</td></tr>" );

        out.println( "</table>" );

        // Finish form
        printFormEnd( container, out );
    }

    /**
     * Print the form in a single table row, each title followed by its input.
     */
    public void printAsMiniForm( FormContainer container, HtmlWriter out ) throws IOException
    {
        // Print title and start of form
        printFormStart( container, out );
        printFormTitle( container, out );

        // print inputs as form
        out.println( "<table class=\"" + getStyleClass( "PromptTable" ) + "\" cellspacing=0 cellpadding=0>" );

        out.println( "<tr>" );
        for ( IFormInput input : inputs )
        {
            if ( ! input.isVisible() )
            {
                continue;
            }
            printInputInMiniForm( container, out, input );
        }

        // print submit controls in separate column
        if ( getSubmitTitle().length() > 0 )
        {
            out.print( "<td>" );
            printFormSubmit( container, out );
            out.print( "</td>" );
        }
        out.println( "</tr>" );

        out.println( "</table>" );

        // Finish form
        printFormEnd( container, out );
    }


    /**
     * Print a group from this form in a single table row, each title followed by its input,
     * with the group's buttons at the end. Does not print the form start or end.
     */
    public void printGroupAsMiniForm( FormContainer container, HtmlWriter out, String groupName ) throws IOException
    {
        // print inputs as form
        out.println( "<table class=\"" + getStyleClass( "PromptTable" ) + "\" cellspacing=0 cellpadding=0>" );

        out.println( "<tr>" );
        boolean inGroup = false;

        // Buttons are collected and printed after the other inputs.
        ArrayList<InputButton> buttons = new ArrayList<InputButton>( 2 );
        for ( IFormInput input : inputs )
        {
            if ( input instanceof InputGroup )
            {
                if ( inGroup )
                    break;

                if ( StringUtils.equals( input.getName(), groupName ) )
                {
                    inGroup = true;
                    out.print( "<tbody id=\"" ).print( getName() ).print( "-" ).print( input.getName() ).println( "\" class=\"inputgroup\" >" );
                }
            }
            else if ( inGroup )
            {
                if ( ! input.isVisible() )
                    continue;

                if ( input instanceof InputButton )
                {
                    buttons.add( (InputButton) input );
                }
                else
                {
                     printInputInMiniForm( container, out, input );
                }
            }
        }

        for ( InputButton button : buttons )
        {
            out.print( "<td>" );
            button.printFormElement( container, out );
            out.print( "</td>" );
        }

        if ( inGroup )
        {
            out.println( "</tbody>" );
        }

        out.println( "</tr>" );

        out.println( "</table>" );
    }

    private void printInputInMiniForm( FormContainer container, HtmlWriter out, IFormInput input )
        throws IOException
    {
        // Validation errors - change color of prompt
        String cssClass = "";
        if ( validationErrors.containsKey( input ) )
            cssClass = " class=ValidationFailed ";

        out.print( "<th" + cssClass + ">" );
        out.print( ESAPI.encoder().encodeForHTML( input.getTitle() ) );
        out.println( ":</th>" );
        out.println( "<td" + cssClass + ">" );
        input.printFormElement( container, out );

        if ( input.getEncodedSubtext().length() > 0 )
        {
            out.println( "<br><div class=Description>" );
            out.print( input.getEncodedSubtext() );
            out.println( "</div>" );
        }
        out.println( "</td>" );

    }

    /**
     * Create a data table object from a form, with two always-visible columns, item and value.
     */
    public DataTable convertToDataTable()
    {
        DataTable table = new DataTable();
        table.addColumn( new DataColumn( "Item" ) );
        table.addColumn( new DataColumn( "Value" ) );
        for ( IFormInput input : inputs )
            if ( input.isVisible() )
                if ( !(input instanceof InputHeader) )
                    table.addRow(
                        input.getTitle(), input.getValue() != null ? input.getValue() : input.getDefaultValue() );
        return table;
    }

    /**
     * Get JavaScript initialization script for all of inputs.
     * Script requires initialization if it is an expression, not a name of the function (when
     * names of the functions can be used as event handlers by themselves)
     */
    public String getEncodedInitializationScript()
    {
        StringBuilder buf = new StringBuilder();
        for ( IFormInput in : getInputs(true) )
        {
            buf.append( in.getEncodedInitializationScript() );
            // Ensure terminating new-line
            if ( buf.length() > 0  &&  buf.charAt( buf.length() - 1 ) != '\n' )
                buf.append( '\n' );
        }
        return buf.toString();
    }

    /////////////////////////////////////////////////////////////////
    // Token handling
    /////////////////////////////////////////////////////////////////

    // Request parameter name of the token, and prefix of its session attribute name
    private final String TOKEN = "collaborator.security.token";

    /**
     * This method should be called during building the form page
     * in order to put the form's token in a session and create a hidden field.
     */
    public synchronized String saveToken( HttpServletRequest request )
    {
        HttpSession session = request.getSession();
        String token = generateToken( request );
        if ( token != null )
        {
            session.setAttribute( TOKEN + name, token );
        }
        return token;
    }

    /**
     * Return <code>true</code> if the token submitted in the input data matches
     * the token stored in the current session for this form.
     *
     * @param request The servlet request we are processing
     * @param reset Should we reset the token?
     */
    public synchronized boolean isTokenValid( Map inputData, HttpServletRequest request,
                                              boolean reset )
    {
        // Retrieve the current session for this request
        HttpSession session = request.getSession( false );
        if ( session == null )
            return ( false );

        // Retrieve the token from the current session
        String savedToken = (String) session.getAttribute( TOKEN + name );
        if ( savedToken == null )
            return ( false );

        // Reset token
        if ( reset )
            resetToken( request );

        // Retrieve the user's token from the fields
        String token = null;
        Object rawValue = inputData.get( TOKEN );
        if ( rawValue != null  &&  rawValue instanceof String[]  &&  ( (String[]) rawValue ).length > 0 )
            token = ( (String[]) rawValue )[0];

        // Return comparison of obtained and retrieved tokens
        if ( token == null )
            return ( false );
        else
            return ( savedToken.equals( token ) );
    }

    /**
     * Remove the named form's token from the current session, if it
     * exists.
     */
    public synchronized void resetToken( HttpServletRequest request )
    {
        HttpSession session = request.getSession( false );
        if ( session == null )
            return;

        session.removeAttribute( TOKEN + name);
    }


    /**
     * Generate a new token value for this session.  This is computed
     * by taking an MD5 hash of the session identifier for this session,
     * plus the current system time in milliseconds, returned as a string
     * of hexadecimal digits.
     *
     * @param request The servlet request we are processing
     */
    private String generateToken( HttpServletRequest request )
    {
        HttpSession session = request.getSession();

        try {
            byte[] id = session.getId().getBytes();
            byte[] now = new Long(System.currentTimeMillis()).toString().getBytes();
            MessageDigest md = MessageDigest.getInstance( "MD5" );
            md.update( id );
            md.update( now );
            return String.valueOf( Hex.encodeHex( md.digest() ) );
        } catch (IllegalStateException e) {
            return ( null );
        } catch (NoSuchAlgorithmException e) {
            return ( null );
        }

    }


    ////////////////////////////////////////////////////////////////////////
    // Property section
    ////////////////////////////////////////////////////////////////////////

    /** Name of the form - can be used on pages with multiple form */
    private String name;

    /** Array with input controls and labels */
    private ArrayList<IFormInput> inputs = new ArrayList<IFormInput>();

    /** Array with submit controls */
    private ArrayList<InputButton> submits = new ArrayList<InputButton>();

    /** Detailed title of page */
    private String encodedTitle = "";

    /** Default submit title */
    private String submitTitle = "Save";

    /** Should we have default submit button available? */
    private boolean haveSubmit = true;

    /** Should we have revert button available? */
    private boolean haveRevert = true;

    /** Detailed subtitle  */
    private String encodedSubTitle = "";

    private String submittedButton = null;

    /** Should focus be given to the first visible input? */
    private boolean focusOnLoad = false;

    private boolean submitted = false;

    private boolean scrollPreserved = true;

    private boolean condensed = false;

    private String method = "POST";

    private String onSubmit="";

    private String action="go";

    private int defaultInputWidth = -1;

    private String cssClass;

    private boolean enabled = true;

    private HashMap<IFormInput, List<String>> validationErrors = new HashMap<IFormInput, List<String>>();

    public final String getMethod()
    {
        return this.method;
    }

    public final void setMethod( String method )
    {
        this.method = method;
    }

    public String getOnSubmit()
    {
        return onSubmit;
    }

    public void setOnSubmit( String onSubmit )
    {
        this.onSubmit = onSubmit;
    }

    public final boolean wasSubmitted()
    {
        return submitted;
    }

    public final String getSubmittedButton()
    {
        return submittedButton;
    }

    public final boolean isCondensed()
    {
        return condensed;
    }

    public final void setIsCondensed( boolean condensed )
    {
        this.condensed = condensed;
    }

    public final boolean isScrollPreserved()
    {
        return scrollPreserved;
    }

    public final void setScrollPreserved( boolean scrollPreserved )
    {
        this.scrollPreserved = scrollPreserved;
    }

    public final boolean isFocusOnLoad()
    {
        return focusOnLoad;
    }

    public final void setFocusOnLoad( boolean focusOnLoad )
    {
        this.focusOnLoad = focusOnLoad;
    }

    public final String getEncodedSubTitle()
    {
        return encodedSubTitle;
    }

    public final void setEncodedSubTitle( String encodedSubTitle )
    {
        this.encodedSubTitle = encodedSubTitle;
    }

    public boolean hasRevert()
    {
        return haveRevert;
    }

    public void setHasRevert( boolean haveRevert )
    {
        this.haveRevert = haveRevert;
    }

    public boolean hasSubmit()
    {
        return haveSubmit;
    }

    public void setHasSubmit( boolean haveSubmit )
    {
        this.haveSubmit = haveSubmit;
    }

    public String getSubmitTitle()
    {
        return submitTitle;
    }

    public void setSubmitTitle( String submitTitle )
    {
        this.submitTitle = submitTitle;
    }

    public String getName()
    {
        return name;
    }

    /**
     * Sets the form's name.
     * This name is used as the form's name and id attributes in the page.
     * Cannot contain hyphens (-).
     * @param name
     * @throws IllegalArgumentException
     */
    public void setName( String name ) throws IllegalArgumentException
    {
        Validate.isTrue( !StringUtils.contains(name, '-'), "Form name may not contain hyphens (-)" );
        this.name = name;
    }

    public String getAction()
    {
        return action;
    }

    public void setAction( String action )
    {
        this.action = action;
    }

    public String getEncodedTitle() {
        return encodedTitle;
    }

    /** MUST CALL CollabReusable.getDefaultTextDecorator().decorate( title, HtmlContentEncoder.INSTANCE ) yourself! */
    public void setEncodedTitle( String title ) {
        encodedTitle = title;
    }

    public int getDefaultInputWidth()
    {
        return defaultInputWidth;
    }

    /**
     * Set the default input width of this form.
     *
     * @param defaultInputWidth
     */
    public void setDefaultInputWidth( int defaultInputWidth )
    {
        this.defaultInputWidth = defaultInputWidth;
    }

    public String getCssClass()
    {
        return cssClass;
    }

    public void setCssClass( String cssClass )
    {
        this.cssClass = cssClass;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled( boolean enabled )
    {
        this.enabled = enabled;
    }

    public IFormResult execute( IFormContext context ) throws InvalidContextException
    {
        throw new UnsupportedOperationException();
    }

    public IFormResult execute( IFormContext context, IProgressMonitor monitor )
        throws InvalidContextException
    {
        monitor.beginTask( "Processing form submission", 100 );
        IFormResult result = execute( context );
        monitor.done();
        return result;
    }

    @Override
    public String toString()
    {
        return getName() + ": submitted: " + wasSubmitted();
    }

    private boolean hasSubmitControls()
    {
        return hasSubmit() || ! CollectionUtils.isEmpty( submits );
    }

}
