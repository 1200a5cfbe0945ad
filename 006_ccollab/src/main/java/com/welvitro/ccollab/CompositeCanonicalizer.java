/*
 * Chains line canonicalizers, passing each one's output to the next in the order they were added;
 * with none added, a line comes back unchanged.
 */
package com.welvitro.ccollab;

import java.util.LinkedList;

public class CompositeCanonicalizer implements ILineCanonicalizer {
    private LinkedList<ILineCanonicalizer> children = new LinkedList<ILineCanonicalizer>();

    public void add(ILineCanonicalizer canonicalizer)
    {
        children.add(canonicalizer);
    }

    public String canonicalize(String line)
    {
        for (ILineCanonicalizer canonicalizer : children)
        {
            line = canonicalizer.canonicalize(line);
        }
        return line;
    }
}
