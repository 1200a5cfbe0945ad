package com.welvitro.html.form;

/**
 * An extra check of a text input's value.
 */
public interface IInputValidator
{
    /**
     * @return null if the value is valid, otherwise what is wrong with it
     */
    String validate(String input);
}
