package com.welvitro.html.form;

/**
 * What processing a submitted form produced: errors, warnings and messages, encoded as HTML.
 */
public interface IFormResult
{
    String[] getErrors();

    String[] getWarnings();

    String[] getMessages();
}
