/*
 * Renders a single-line text or password input, checks length limits on the server, and passes
 * further checks to an optional IInputValidator. validateImpl trims by default and stores the
 * trimmed text back before measuring it, so the limits, the validator and later calls to getValue
 * all see the trimmed value. printFormElement shows the current value, or the default when the
 * value is null. In read-only mode it shows that value as encoded text; otherwise it writes an
 * input element whose size comes from getWidth's fallback chain. printValidationJavascript adds a
 * browser-side non-empty check whenever a minimum length is set.
 */
package com.welvitro.html.form;

import com.welvitro.ccollab.webframework.FormContainer;
import com.welvitro.html.HtmlWriter;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.owasp.esapi.ESAPI;

public class InputText extends InputBase
{  
	public static final String CSS_CLASSES = "PlainText x-form-text x-form-field";
	
    private static final int DEFAULT_MAX_LENGTH = 64;
    private static final int DEFAULT_WIDTH = 40;

    /**
     * Subclasses can override this to decide trimming without regard to the trimInput flag.
     */
    protected boolean trimDuringValidate()
    {
    	return trimInput;
    }
    
    public String validateImpl()
    {
    	String data = getValue();
        // A null value passes every check, including minLength and the validator. Only a non-null
        // value, such as an empty string, can fail as blank.
        if( data == null )
        {
            return( null );
        }
        
        if ( trimDuringValidate() ) 
        {
        	data = data.trim();
        	setValue( data );
        }

        // Both limits are inclusive. With maxLength 64, a 64-character value passes and 65 fails.
        // With minLength 3 and "ab", the message is "must be at least 3 characters; you supplied
        // 2."
        if( data.length() > getMaxLength() )
        {
            return( "must be fewer than " + getMaxLength() + " characters; you supplied " + data.length() + "." );
        }
        if( data.length() < getMinLength() )
        {
            if( getMinLength() == 1 )
            {
                return( "cannot be left blank." );
            }
            else
            {
                return( "must be at least " + getMinLength() + " characters; you supplied " + data.length() + "." );
            }
        }
        // The validator runs only after both length checks pass, and it receives the value as
        // stored after any trimming.
        if ( validator != null ) {
        	String result = validator.validate( getValue() );
        	if ( result != null ) {
        		return result;
        	}
        }
        return( null );
    }


    public void printFormElement(FormContainer container, HtmlWriter out ) throws IOException
    {
    	String value = getValue();
    	if ( value == null ) {
    		value = getDefaultValue();
    	}
    	
     	if( isReadOnly() )
        {
        	if (value != null)
        	{
	            out.print( "<div class=PromptTableText>" );
	            out.print(ESAPI.encoder().encodeForHTML( value ) );
	            out.println( "</div>" );
        	}
        	return;
        }
        
        out.print( "<input class=\"" + CSS_CLASSES + "\" type=\"");
        if( isPassword() ) {
        	out.print( "password" );
        } else {
        	out.print( "text" );
        }
        // maxlength repeats getMaxLength, so the browser stops typing at the same limit
        // validateImpl enforces. The size is the column count the browser helper derives from
        // getWidth.
        out.print( "\" name=\"" + getName() + "\" id=\"" + getName() + "\" size=" + out.getBrowser().getColumnsForTextInput( getWidth() ) + " maxlength=" + getMaxLength());
        if( value != null )
        {
            out.print( " value=\"" + ESAPI.encoder().encodeForHTML( value ) + "\"" );
        }
        if( isReadOnly() )
        {
            out.print( " disabled=true readonly=true" );
        }

        if( getOnClick().length() > 0 )
        {
            out.print( " onClick=\"" + HtmlWriter.quotedEncode( getOnClick() ) + "\"" );
        }
        if( getOnChange().length() > 0 )
        {
            out.print( " onChange=\"" + HtmlWriter.quotedEncode( getOnChange() ) + "\"" );
        }
        if( getOnFocus().length() > 0 )
        {
            out.print( " onFocus=\"" + HtmlWriter.quotedEncode( getOnFocus() ) + "\"" );
        }
        if (StringUtils.isNotBlank(getStyle()))
        {
        	out.print( " style=\"" + getStyle() + "\"" );
        }
        out.print( " />" );
        if( StringUtils.isNotBlank( getUnits() ) )
        {
            out.print( " " + getUnits() );
        }

        if (getGeneralDefaultValue() != null)
        {
            out.print( "&nbsp;&nbsp;(default:&nbsp;" + StringUtils.replace( ESAPI.encoder().encodeForHTML( getGeneralDefaultValue() ), " ", "&nbsp;") + ")" );
        }
    }


    public void printValidationJavascript(HtmlWriter out) throws IOException
    {
        String quotedName = "\"" + HtmlWriter.quotedEncode( getName() ) + "\"";
        String quotedTitle = "\"" + HtmlWriter.quotedEncode( getTitle() ) + "\"";

        // Any positive minimum produces only a non-empty check here. Longer minimums are enforced
        // only by validateImpl.
        if( getMinLength() > 0 )
        {
            out.println( "if ( validateTextFieldNonEmpty( form, " + quotedName + ", " + quotedTitle + " ) ) return false;" );
        }

        super.printValidationJavascript( out );
    }

    public final int getMinLength()
    {
        return minLength;
    }


    public final void setMinLength( int minLength )
    {
        this.minLength = minLength;
    }


    public final int getMaxLength()
    {
        return maxLength;
    }


    public final void setMaxLength( int maxLength )
    {
        this.maxLength = maxLength;
    }


    /**
     * Width is resolved in three steps: an explicit width unless it is -1, then the form's default
     * if it is above -1, else 40. For example, an unset width with a form default of -1 gives 40.
     */
    public final int getWidth()
    {
        if( width != -1 )
        {
            return( width );
        }

        if( getForm().getDefaultInputWidth() > -1 )
        {
            return( getForm().getDefaultInputWidth() );
        }
        else
        {
            return( DEFAULT_WIDTH );
        }
    }


    public final void setWidth( int width )
    {
        this.width = width;
    }


    public final boolean isPassword()
    {
        return( password );
    }


    public final void setPassword( boolean password )
    {
        this.password = password;
    }

    /**
     * Returns the stored trimInput flag, which validateImpl reads through trimDuringValidate.
     */
    public final boolean getTrimInput( boolean trimInput ) {
    	return this.trimInput;
    }
    
    public final void setTrimInput(boolean trimInput) {
    	this.trimInput = trimInput;
    }
    
    public final void setValidator( IInputValidator validator ) {
    	this.validator = validator;
    }

    public String getUnits() {
		return units;
	}

	public void setUnits(String units) {
		this.units = units;
	}

    public String getStyle() {
		return style;
	}

	public void setStyle(String style) {
		this.style = style;
	}

    private IInputValidator validator;
    private boolean trimInput = true;
    private boolean password = false;
    /**
     * -1 marks the width as unset, which hands the choice to the form default or DEFAULT_WIDTH in
     * getWidth.
     */
    private int width = -1;

    private int maxLength = DEFAULT_MAX_LENGTH;
    /**
     * A minimum of 0 means no server-side minimum and no browser-side non-empty check.
     */
    private int minLength = 0;
    
    private String units = null;
    private String style = null;
}
