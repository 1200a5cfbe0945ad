package com.welvitro.scm.impl.accurev;

/**
 * One workspace as "accurev show wspaces" lists it.
 */
public class AccuRevWorkspace {
    public String depot;
    public String name;
    /** The storage directory of the workspace on its host. */
    public String localCheckoutDir;
    public String localHostName;

    /**
     * True for a workspace of the depot stored on the host (host names compared without case and
     * domain).
     */
    public boolean isLocalWorkspace(String hostname, String depotName) {
        if (depot == null || localHostName == null || hostname == null) {
            return false;
        }
        return depot.equals(depotName) && shortName(localHostName).equalsIgnoreCase(shortName(hostname));
    }

    private static String shortName(String host) {
        int dot = host.indexOf('.');
        return dot < 0 ? host : host.substring(0, dot);
    }

    @Override
    public String toString() {
        return name + " (depot " + depot + ", " + localHostName + ":" + localCheckoutDir + ")";
    }
}
