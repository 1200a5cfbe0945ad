package com.welvitro.html;

/**
 * An action that runs a script in the page instead of following a link.
 */
public class JavascriptAction extends ActionBase
{
    public JavascriptAction(String title, String tooltip, String javascript)
    {
        super(title, "#", tooltip, javascript);
    }
}
