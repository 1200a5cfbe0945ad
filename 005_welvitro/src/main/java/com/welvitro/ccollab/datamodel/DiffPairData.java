/*
 * Stores the previous and current MD5 strings of a DiffPair, and validates each one as exactly 32
 * characters.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.internal.DataValidator;

import java.util.Map;

class DiffPairData extends DataObjectBase<DiffPair, DiffPairData>
{
    public String previousMd5 = "";
    public String currentMd5 = "";
    
    public DiffPairData()
    {
    }
    
    
    /**
     * Values are assigned without any null or length check; only the validators below enforce the
     * 32-character rule.
     */
    public void initialize(String previousMd5, String currentMd5)
    {
        this.previousMd5 = previousMd5;
        this.currentMd5 = currentMd5;
    }

    @Override
    public void getValidators(Map<String,DataValidator> validators)
    {
        super.getValidators(validators);
        
        // length of a hex-encoded MD5 hash
        final int md5Size = 32;
        
        // Minimum and maximum length are both 32, so a value of any other length fails validation;
        // 8 is passed as a further argument.
        validators.put("previousMd5", new DataValidator(md5Size, md5Size, 8));
        validators.put("currentMd5", new DataValidator(md5Size, md5Size, 8));
    }
}
