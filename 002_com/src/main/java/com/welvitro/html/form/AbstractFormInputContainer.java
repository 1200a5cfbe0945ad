/*
 * Passes its form on to every inner input, collects the inner inputs' values into a map in the
 * order getSub gives them, and validates them one after another.
 */
package com.welvitro.html.form;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of the inputs made of several inputs: the form fills and reads the inner inputs, and the
 * container reports their values.
 */
public abstract class AbstractFormInputContainer extends InputBase implements IFormInputContainer
{
    @Override
    public void setForm( Form form )
    {
        // The inner inputs must share the container's form, because the form fills and reads them
        // directly.
        super.setForm( form );
        for ( IFormInput input : getSub() )
        {
            input.setForm( form );
        }
    }

    public Map<String, String> getFormData( boolean includeDefaults )
    {
        Map<String, String> data = new LinkedHashMap<String, String>();
        for ( IFormInput input : getSub() )
        {
            String value = input.getValue();
            // With includeDefaults, a missing value falls back to the input's default. Without it,
            // a value that Form.isInputValueDefault counts as the default is left out of the map.
            if ( value == null && includeDefaults )
            {
                value = input.getDefaultValue();
            }
            if ( value != null && ( includeDefaults || !Form.isInputValueDefault( value, input.getDefaultValue() ) ) )
            {
                // If two inner inputs share a name, the later one's value replaces the earlier
                // one.
                data.put( input.getName(), value );
            }
        }
        return data;
    }

    @Override
    public String validateImpl()
    {
        // Stops at the first inner input that reports a problem and returns only that message;
        // null means every inner input passed.
        for ( IFormInput input : getSub() )
        {
            String problem = input.validate();
            if ( problem != null )
            {
                return problem;
            }
        }
        return null;
    }
}
