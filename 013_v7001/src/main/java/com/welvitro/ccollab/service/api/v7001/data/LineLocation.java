package com.welvitro.ccollab.service.api.v7001.data;

/**
 * This class includes details about referenced line within specific review and file version
 */
public class LineLocation extends Location
{

    /**
     * Java serialization compares this value on read, so changing it stops older serialized
     * instances from loading.
     */
    private static final long serialVersionUID = 1L;
    
    /** id of review file version */
    private int             versionID;
    /** id of Review */
    private int reviewID;
    /** one based line number */
    private int             lineNumber;

    /**
     * @return id of review file version
     */
    public int getVersionID()
    {
        return versionID;
    }
    /**
     * @param versionID
     *            id of review file version
     */
    public void setVersionID(int versionID)
    {
        this.versionID = versionID;
    }

    /**
     * @return id of the review
     */
    public int getReviewID()
    {
        return reviewID;
    }

    /**
     * @param reviewID
     *      the id of the review
     */
    public void setReviewID(int reviewID)
    {
        this.reviewID = reviewID;
    }

    /**
     * @return one based line number
     */
    public int getLineNumber()
    {
        return lineNumber;
    }

    /**
     * @param lineNumber
     *            one based line number
     */
    public void setLineNumber(int lineNumber)
    {
        // Stored without a range check, so zero or negative values pass through unchanged.
        this.lineNumber = lineNumber;
    }


}
