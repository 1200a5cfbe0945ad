/*
 * Maps zoom percentage labels such as "75" to a rule that scales a base DPI value. Each constant
 * overrides scaleDPI with integer arithmetic, and a label-keyed map built once from all constants
 * lets getByLabel turn a stored label back into its constant.
 */
package com.welvitro.ccollab.binary;

import com.welvitro.collections.UnmodifiableFastFactory;

import java.util.HashMap;
import java.util.Map;

public enum ZoomScale
{
    TEN_PERCENT("10")
    {
        int scaleDPI(int baseDPI)
        {
            // Integer division truncates, so a base of 96 gives 9, not 9.6.
            return baseDPI / 10;
        }
    },
    TWENTYFIVE_PERCENT("25")
    {
        int scaleDPI(int baseDPI)
        {
            return baseDPI / 4;
        }
    },
    FIFTY_PERCENT("50")
    {
        int scaleDPI(int baseDPI)
        {
            return baseDPI / 2;
        }
    },
    SEVENTY_FIVE_PERCENT("75")
    {
        int scaleDPI(int baseDPI)
        {
            // Multiplying before dividing keeps precision: a base of 10 gives 30/4 = 7, whereas
            // 10/4*3 would give 6.
            return (baseDPI * 3) / 4;
        }
    },
    ONEHUNDRED_PERCENT("100")
    {
        int scaleDPI(int baseDPI)
        {
            return baseDPI;
        }
    },
    ONEHUNDRED_FIFTY_PERCENT("150")
    {
        int scaleDPI(int baseDPI)
        {
            return (baseDPI * 3) / 2;
        }
    },
    TWOHUNDRED_PERCENT("200")
    {
        int scaleDPI(int baseDPI)
        {
            return (baseDPI * 2);
        }
    },
    FIVEHUNDRED_PERCENT("500")
    {
        int scaleDPI(int baseDPI)
        {
            return (baseDPI * 5);
        }
    },
    ONETHOUSAND_PERCENT("1000")
    {
        int scaleDPI(int baseDPI)
        {
            return (baseDPI * 10);
        }
    };

    private String label;
    /**
     * Static fields of an enum initialize after its constants, so values() already sees all nine
     * labels here.
     */
    private static final Map<String, ZoomScale> SCALES_BY_LABEL = initializeTypesByCodeMap();

    ZoomScale(String label)
    {
        this.label = label;
    }

    public String getLabel()
    {
        return label;
    }

    abstract int scaleDPI(int baseDPI);

    public static ZoomScale getByLabel(String label)
    {
        ZoomScale result = SCALES_BY_LABEL.get(label);
        // An unrecognized label falls back to 100 percent instead of failing.
        if (result == null)
        {
            result = ONEHUNDRED_PERCENT;
        }
        return result;
    }

    private static Map<String, ZoomScale> initializeTypesByCodeMap()
    {
        final HashMap<String, ZoomScale> result = new HashMap<String, ZoomScale>();
        for (ZoomScale type : values())
        {
            result.put(type.getLabel(), type);
        }
        return UnmodifiableFastFactory.unmodifiableMap(result);
    }
}
