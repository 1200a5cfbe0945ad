package com.welvitro.html.form;

/**
 * Text field for a telephone number; it must be filled in unless the minimum length is lowered.
 */
public class InputPhone extends InputText
{
    public InputPhone()
    {
        setWidth( 20 );
        setMinLength( 1 );
    }
}
