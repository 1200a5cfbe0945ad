package com.welvitro.html.form;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * A text input for a Java regular expression, optionally with a bound on its capturing groups.
 */
public class InputRegex extends InputText
{
    private int minGroups = 0;
    private int maxGroups = Integer.MAX_VALUE;

    /**
     * Requires exactly the given number of capturing groups.
     */
    public void setNumGroups(int numGroups)
    {
        setMinGroups(numGroups);
        setMaxGroups(numGroups);
    }

    public void setMinGroups(int minGroups)
    {
        this.minGroups = minGroups;
    }

    public void setMaxGroups(int maxGroups)
    {
        this.maxGroups = maxGroups;
    }

    /**
     * An empty value is not compiled; it passes when the text checks let it.
     */
    @Override
    public String validateImpl()
    {
        String problem = super.validateImpl();
        if (problem != null || getValue() == null || getValue().length() == 0)
        {
            return problem;
        }
        int groups;
        try
        {
            groups = Pattern.compile(getValue()).matcher("").groupCount();
        }
        catch (PatternSyntaxException e)
        {
            return "is not a valid regular expression: " + e.getDescription() + ".";
        }
        if (groups < minGroups)
        {
            return "must have at least " + minGroups + " capturing group(s); it has " + groups + ".";
        }
        if (groups > maxGroups)
        {
            return "must have at most " + maxGroups + " capturing group(s); it has " + groups + ".";
        }
        return null;
    }
}
