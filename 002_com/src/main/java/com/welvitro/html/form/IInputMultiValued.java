package com.welvitro.html.form;

/**
 * An input that the browser submits with several values, such as a multiple selection.
 */
public interface IInputMultiValued
{
    void setValueArray(String[] values);
}
