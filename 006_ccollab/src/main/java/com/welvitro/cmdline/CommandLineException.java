/*
 * Checked exception whose message comes from a String or a StringBuffer's current contents.
 */
package com.welvitro.cmdline;

public class CommandLineException extends Exception
{
    public CommandLineException( String message )
    {
        super( message );
    }
    public CommandLineException( StringBuffer message )
    {
        super( message.toString() );
    }
}
