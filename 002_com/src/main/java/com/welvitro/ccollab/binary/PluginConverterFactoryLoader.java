/*
 * Runs each .groovy file in the converters folder under the plugin root; each script can add
 * converter factories to a shared list, bound as the variable converters, which is returned.
 */
package com.welvitro.ccollab.binary;

import com.google.common.collect.Lists;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class PluginConverterFactoryLoader {

    File converterPluginsDir;

    public PluginConverterFactoryLoader(File pluginsRoot) {
        this.converterPluginsDir = new File(pluginsRoot, "converters");
    }

    public List<IBinaryFileConverterFactory> fetchConverterPlugins() throws IOException {
        List<IBinaryFileConverterFactory> available = Lists.newArrayList();

        Binding binding = new Binding();
        // The checked view makes a script fail at the add call if it adds anything other than a
        // converter factory.
        binding.setVariable("converters", Collections.checkedList(available, IBinaryFileConverterFactory.class));
        GroovyShell shell = new GroovyShell(binding);
        File[] files = converterPluginsDir.listFiles();
        // listFiles returns null when the folder is missing or unreadable, which yields an empty
        // list.
        if (files == null) {
            return available;
        }
        for (File f : files) {
            if (f.getName().endsWith(".groovy")) {
                shell.evaluate(f);
            }
        }

        return available;
    }
}
