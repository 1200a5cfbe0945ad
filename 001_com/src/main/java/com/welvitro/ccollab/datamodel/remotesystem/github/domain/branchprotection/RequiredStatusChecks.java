package com.welvitro.ccollab.datamodel.remotesystem.github.domain.branchprotection;

import org.apache.commons.lang.ArrayUtils;

/**
 * Status checks that must pass before merging, named by their contexts.
 */
public class RequiredStatusChecks {
    private boolean strict;
    private String[] contexts = new String[0];

    public boolean isStrict() {
        return strict;
    }

    public void setStrict(boolean strict) {
        this.strict = strict;
    }

    public String[] getContexts() {
        return contexts;
    }

    public void setContexts(String[] contexts) {
        this.contexts = contexts;
    }

    /**
     * A context already listed is not added twice.
     */
    public void addContext(String context) {
        if (!ArrayUtils.contains(contexts, context)) {
            contexts = (String[]) ArrayUtils.add(contexts, context);
        }
    }
}
