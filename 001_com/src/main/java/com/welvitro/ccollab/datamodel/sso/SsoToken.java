/*
 * Names the supported single sign-on kinds, each with a display title. It keeps a name-to-title
 * map and looks a kind up by name, ignoring case.
 */
package com.welvitro.ccollab.datamodel.sso;

import java.util.HashMap;
import java.util.Map;

public enum SsoToken {
    SAML("SAML SSO"),
    CROWD("CROWD SSO");

    private static final Map<String, String> valueTitleMap = new HashMap<>();

    static {
        for(SsoToken ssoType : SsoToken.values()) {
            valueTitleMap.put(ssoType.name(), ssoType.getTitle());
        }
    }

    private String title;

    SsoToken(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Unlike valueOf, this ignores case and returns null instead of throwing: "crowd" gives CROWD,
     * while null or an unknown name gives null, because equalsIgnoreCase(null) is false.
     */
    public static SsoToken getByName(String name){
        for (SsoToken ssoToken : SsoToken.values()) {
            if (ssoToken.name().equalsIgnoreCase(name)){
                return ssoToken;
            }
        }
        return null;
    }
}
