package com.welvitro.html.form;

import java.util.List;
import java.util.Map;

/**
 * An input made of several inputs, which the form fills and reads one by one.
 */
public interface IFormInputContainer extends IFormInput
{
    List<IFormInput> getSub();

    /**
     * @return the values of the inner inputs by name; with includeDefaults, an input without a
     *         value gives its default
     */
    Map<String, String> getFormData(boolean includeDefaults);
}
