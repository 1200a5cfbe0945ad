/*
 * Sets up the PHP highlighting schema. The constructor registers the PHP extensions and two
 * patterns that find embedded PHP blocks. The getters supply this schema's GUID, title and
 * description, plus a parent and an inner schema GUID.
 */
package com.welvitro.ccollab.datamodel.highlighting;

import java.util.regex.Pattern;

public final class PhpSchemaInitializer extends BaseHighlightingSchemaInitializer
{
    public static final String SCHEMA_GUID = "97058192A4FB49C4A2233F1B4F672536";
    public static final String SCHEMA_TITLE = "PHP language";
    public static final String SCHEMA_DESCRIPTION = "Schema for PHP Markup language";
    
    public PhpSchemaInitializer()
    {
        addExtensions( new String[]{".php", ".php3", ".php4"} );
        
        // The lazy match with DOTALL stops at the first `?>`, even several lines later, so `<?php
        // echo 1; ?>` and `<?= $x ?>` each match whole.
        addInnerPattern( "PHP Balanced Tags", "<\\?(?:php)?=?(?:.*?)\\?>", Pattern.MULTILINE | Pattern.DOTALL );
        // The greedy `.*` with DOTALL runs to the end of the text, so an opening `<?php` with no
        // closer still yields a block.
        addInnerPattern( "PHP Unbalanced Tags", "<\\?(?:php)?=?(?:.*)", Pattern.MULTILINE | Pattern.DOTALL );
    }
    
    protected String getParentSchemaGuid()
    {
        return "6B1FE0D149D14FABAAD946B61424E6A8";
    }
       
    protected String getInnerSchemaGuid()
    {
        return "2097B09A8A5A42E3A3B528C4B45A6B72";
    }  
    
    protected String getSchemaGuid()
    {
        return SCHEMA_GUID;
    }
        
    protected String getSchemaTitle()
    {
        return SCHEMA_TITLE;
    }
        
    protected String getSchemaDescription()
    {
        return SCHEMA_DESCRIPTION;
    }
}
