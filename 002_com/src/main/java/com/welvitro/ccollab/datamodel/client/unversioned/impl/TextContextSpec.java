package com.welvitro.ccollab.datamodel.client.unversioned.impl;

import java.util.ArrayList;
import java.util.List;

/**
 * One block of diff context lines that the web client asks for: where it starts on each side, how
 * many lines it may hold (no limit when absent) and the lines around which context is kept.
 * <p>
 * Several specs travel as one string: specs are separated by ';', the fields of a spec by ','
 * in the order after line, before line, max lines (empty for no limit), then the lines of
 * interest, e.g. {@code "10,8,20,12,15;40,38,,"}.
 */
public class TextContextSpec
{
    private final int startAfterLine;
    private final int startBeforeLine;
    private final Integer maxLines;
    private final List<Integer> linesOfInterest;

    private TextContextSpec(int startAfterLine, int startBeforeLine, Integer maxLines, List<Integer> linesOfInterest)
    {
        this.startAfterLine = startAfterLine;
        this.startBeforeLine = startBeforeLine;
        this.maxLines = maxLines;
        this.linesOfInterest = linesOfInterest;
    }

    public static List<TextContextSpec> decodeMulti(String encoded)
    {
        List<TextContextSpec> specs = new ArrayList<TextContextSpec>();
        if (encoded == null)
        {
            return specs;
        }
        for (String spec : encoded.split(";"))
        {
            if (spec.trim().isEmpty())
            {
                continue;
            }
            String[] fields = spec.split(",", -1);
            List<Integer> linesOfInterest = new ArrayList<Integer>();
            for (int i = 3; i < fields.length; i++)
            {
                if (!fields[i].trim().isEmpty())
                {
                    linesOfInterest.add(Integer.valueOf(fields[i].trim()));
                }
            }
            Integer maxLines = fields.length > 2 && !fields[2].trim().isEmpty() ? Integer.valueOf(fields[2].trim()) : null;
            specs.add(new TextContextSpec(Integer.parseInt(fields[0].trim()),
                    fields.length > 1 ? Integer.parseInt(fields[1].trim()) : 0, maxLines, linesOfInterest));
        }
        return specs;
    }

    public int getStartAfterLine()
    {
        return startAfterLine;
    }

    public int getStartBeforeLine()
    {
        return startBeforeLine;
    }

    public Integer getMaxLines()
    {
        return maxLines;
    }

    public List<Integer> getLinesOfInterest()
    {
        return linesOfInterest;
    }
}
