package com.welvitro.html.form;

/**
 * The context a form is processed in.
 */
public interface IFormContext
{
}
