/*
 * Defines the Verilog highlighting schema. Its one constant pattern is a Verilog-specific number
 * expression instead of the shared C-style one. It also registers the .v, .vh and .sv extensions
 * and a Verilog keyword list, and names the base C schema as parent through getParentSchemaGuid.
 */
package com.welvitro.ccollab.datamodel.highlighting;

public final class VerilogSchemaInitializer extends BaseHighlightingSchemaInitializer
{
    public static final String SCHEMA_GUID = "3323275850F049C59C3DA3A4DEE99DC1";
    public static final String SCHEMA_TITLE = "Verilog language";
    public static final String SCHEMA_DESCRIPTION = "Schema for Verilog language";

    public VerilogSchemaInitializer()
    {
        // The first alternative matches based literals such as 8'hFF or 4'b10xz: an optional size,
        // an apostrophe, an optional s for signed, a base letter, then digits, x, z or
        // underscores. The second matches plain numbers such as 12_000 or 3.14.
        addConstantPattern("Verilog numeric constant", "\\b\\d*'[sS]?[bBoOdDhH][0-9a-fA-FxXzZ_]+|\\b\\d[\\d_]*(?:\\.\\d+)?");

        addExtensions(".v", ".vh", ".sv");

        addKeywords(
            "always", "and", "assign", "begin", "buf", "case", "casex", "casez",
            "default", "defparam", "else", "end", "endcase", "endfunction", "endmodule", "endtask",
            "for", "forever", "function", "if", "initial", "inout", "input", "integer",
            "module", "nand", "negedge", "nor", "not", "or", "output", "parameter",
            "posedge", "reg", "repeat", "task", "time", "wire", "while", "xor",
            "localparam", "generate", "endgenerate", "genvar"
        );
    }

    @Override
    protected String getParentSchemaGuid()
    {
        return BaseCSchemaInitializer.SCHEMA_GUID;
    }

    @Override
    protected String getSchemaGuid()
    {
        return SCHEMA_GUID;
    }

    @Override
    protected String getSchemaTitle()
    {
        return SCHEMA_TITLE;
    }

    @Override
    protected String getSchemaDescription()
    {
        return SCHEMA_DESCRIPTION;
    }
}
