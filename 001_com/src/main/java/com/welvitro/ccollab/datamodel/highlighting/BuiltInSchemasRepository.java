/*
 * Builds and holds the built-in highlighting schemas. The first getInstance call runs the private
 * constructor, which constructs each initializer and registers it under its schema key; later
 * calls return the same object. addSchema rejects blank or repeated keys and any clash with a
 * registered title, so one conflicting initializer makes the whole construction throw.
 */
package com.welvitro.ccollab.datamodel.highlighting;

import com.welvitro.highlighting.IHighlightingSchemaDataAccess;
import com.welvitro.highlighting.IHighlightingSchemaInitializer;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public final class BuiltInSchemasRepository
{
    /**
     * This is assigned only after the constructor finishes, so if a registration throws,
     * getInstance propagates the exception and the next call starts again from scratch.
     */
    private static BuiltInSchemasRepository instance = null;
    /**
     * Entries are keyed by schema key; HashMap iteration follows hash order, not registration
     * order.
     */
    private Map<String, IHighlightingSchemaInitializer> builtInSchemas = new HashMap<String, IHighlightingSchemaInitializer>(30);

    private BuiltInSchemasRepository()
    {
        // Each initializer fills in its data inside its own constructor, so every schema is
        // complete by the time it is registered; a repeated key throws on its second registration.
        addSchema(new BaseCSchemaInitializer());
        addSchema(new AdaSchemaInitializer());
        addSchema(new AsmSchemaInitializer());
        addSchema(new AspxSchemaInitializer());
        addSchema(new CobolSchemaInitializer());
        addSchema(new CSchemaInitializer());
        addSchema(new CppSchemaInitializer());
        addSchema(new CsSchemaInitializer());
        addSchema(new CssSchemaInitializer());
        addSchema(new DelphiSchemaInitializer());
        addSchema(new GosuSchemaInitializer());
        addSchema(new HtmlSchemaInitializer());
        addSchema(new JavaSchemaInitializer());
        addSchema(new JavaScriptSchemaInitializer());
        addSchema(new JspScriptSchemaInitializer());
        addSchema(new KotlinSchemaInitializer());
        addSchema(new ObjectiveCSchemaInitializer());
        addSchema(new PerlSchemaInitializer());
        addSchema(new PhpInnerSchemaInitializer());
        addSchema(new PhpSchemaInitializer());
        addSchema(new PythonSchemaInitializer());
        addSchema(new RubySchemaInitializer());
        addSchema(new SgmlSchemaInitializer());
        addSchema(new ShellSchemaInitializer());
        addSchema(new SqlSchemaInitializer());
        addSchema(new SwiftSchemaInitializer());
        addSchema(new TclSchemaInitializer());
        addSchema(new TypescriptSchemaInitializer());
        addSchema(new VerilogSchemaInitializer());
        addSchema(new VhdlSchemaInitializer());
        addSchema(new VisualBasicSchemaInitializer());
        addSchema(new XmlSchemaInitializer());
    }

    public static BuiltInSchemasRepository getInstance()
    {
        if (instance == null)
            instance = new BuiltInSchemasRepository();
        return instance;
    }

    private void addSchema(IHighlightingSchemaInitializer initializer)
    {
        IHighlightingSchemaDataAccess schemaData = initializer.getSchemaData();
        String schemaKey = schemaData.getSchemaGuidRawData();
        // Blank covers null, empty and whitespace-only keys, following StringUtils.isBlank.
        if (StringUtils.isBlank(schemaKey))
            throw new IllegalArgumentException("Schema key cannot be empty.");
        if (builtInSchemas.containsKey(schemaKey))
            throw new IllegalArgumentException(String.format("Schema with the '%s' key already exists.", schemaKey));
        String schemaTitle = schemaData.getSchemaGuidRawData();
        if (StringUtils.isBlank(schemaTitle))
            throw new IllegalArgumentException("Schema title cannot be empty.");
        // Compares each registered schema's title with schemaTitle, ignoring case. This runs
        // before the put, so the new initializer is never compared with itself.
        for (IHighlightingSchemaInitializer existingInitializer : builtInSchemas.values())
        {
            IHighlightingSchemaDataAccess existingInitializerSchemaData = existingInitializer.getSchemaData();
            String titleRawData = existingInitializerSchemaData.getTitleRawData();
            if (titleRawData.equalsIgnoreCase(schemaTitle))
                throw new IllegalArgumentException(String.format("Schema with the '%s' title already exists.", schemaTitle));
        }
        builtInSchemas.put(schemaKey, initializer);
    }

    public Collection<IHighlightingSchemaInitializer> enumSchemaInitializers()
    {
        // Returns the map's live values view, in hash order rather than the order registered
        // above.
        return builtInSchemas.values();
    }
}
