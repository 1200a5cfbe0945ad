/*
 * Enumerates the supported remote systems. Each constant carries a display title, a
 * RemoteSystemType category and whether it uses webhooks. Static helpers join all constant names
 * or all titles into comma-separated strings and return the constants listed for a category.
 */
package com.welvitro.ccollab.datamodel.remotesystem;

import com.google.common.base.Joiner;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Remote systems available, add here if a new one is implemented
 */
public enum RemoteSystemToken {

    JIRA("JIRA", RemoteSystemType.WORKITEM, false),
    TFS("TFS", RemoteSystemType.WORKITEM, false),
    GITHUB("GitHub", RemoteSystemType.PR, true),
    GITLAB("GitLab", RemoteSystemType.PR, true),
    BITBUCKET("Bitbucket", RemoteSystemType.PR, true),
    BITBUCKET_SERVER("Bitbucket Server (On-Premise)", RemoteSystemType.PR, true),
    GITHUB_POLLING("GitHub Polling", RemoteSystemType.PR, false),
    JIRA_LEGACY("JIRA Legacy", RemoteSystemType.NONE, false),
    AZURE_GIT("Azure DevOps Git", RemoteSystemType.PR_WORKITEM, true);

    private final String title;
    private final RemoteSystemType type;
    private final boolean useWebhooks;

    RemoteSystemToken(String title, RemoteSystemType type, boolean useWebhooks) {
        this.title = title;
        this.type = type;
        this.useWebhooks = useWebhooks;
    }

    public String getTitle() {
        return title;
    }

    public RemoteSystemType getType() {
        return type;
    }

    public boolean isUseWebhooks() { return useWebhooks; }

    /**
     * Filled once at class load from values(); because it is a HashMap, titlesToString and
     * tokensToString come out in hash order, not declaration order.
     */
    private static final Map<String, String> valueTitleMap;
    static {
        valueTitleMap = new HashMap<>();

        for (RemoteSystemToken token : RemoteSystemToken.values())
            valueTitleMap.put(token.name(), token.getTitle());
    }

    public static String titlesToString() {
        return Joiner.on(", ").join(valueTitleMap.values());
    }

    public static String tokensToString() {
        return Joiner.on(", ").join(valueTitleMap.keySet());
    }

    /**
     * The sets are written out by hand rather than derived from getType, so AZURE_GIT, typed
     * PR_WORKITEM, appears only under PR. JIRA_LEGACY and the PR_WORKITEM, BUILD and NONE
     * categories give an empty set, and a null type throws NullPointerException from the switch.
     */
    public static EnumSet<RemoteSystemToken> allOfType(RemoteSystemType type) {
        switch (type) {
            case WORKITEM:
                return EnumSet.of(
                        JIRA,
                        TFS
                );
            case PR:
                return EnumSet.of(
                        GITHUB,
                        GITLAB,
                        BITBUCKET,
                        BITBUCKET_SERVER,
                        GITHUB_POLLING,
                        AZURE_GIT
                );
            default:
                return EnumSet.noneOf(RemoteSystemToken.class);
        }
    }

}
