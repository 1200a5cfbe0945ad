/*
 * Describes this SCM back end to the rest of the program: its display names, which features it
 * supports, and how its client configuration is labelled and formatted. There is one shared
 * INSTANCE because the constructor is private. Tool settings come from five environment variables
 * that are read once into a lazily built map, which the package-level getters and findCmvcExe
 * consult.
 */
package com.welvitro.scm.impl.cmvc;

import com.welvitro.beans.IAskUser;
import com.welvitro.beans.IScmOptions;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collections.Tuple;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmConnectionParameterLabels;
import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.scm.IScmServer;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.ScmAccessControlException;
import com.welvitro.scm.ScmConfigurationException;
import com.welvitro.scm.impl.common.ScmConnectionParameterLabels;
import com.welvitro.util.EnvironmentUtils;
import com.welvitro.util.PathUtils;

import java.io.File;
import java.net.InetAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

public class CmvcSystem implements IScmSystem {
    private static final String CMVC_TOP = "cmvc_top";
    private static final String CMVC_HOME = "cmvc_home";
    private static final String CMVC_FAMILY = "cmvc_family";
    private static final String CMVC_BECOME = "cmvc_become";
    private static final String CMVC_RELEASE = "cmvc_release";
    /**
     * The full set of environment variables read by getEnvironment; each name becomes one map key.
     */
    private static final String[] CMVC_ENVIRONMENT_VARS = new String[]
            {CMVC_TOP, CMVC_HOME, CMVC_FAMILY, CMVC_BECOME, CMVC_RELEASE};

    public static final String CMVC_FILE_EXE = "File";
    public static final String CMVC_TRACK_EXE = "Track";

    /**
     * Labels for the two parts of a named version: a server path and a track.
     */
    private static final Tuple<String> NAMED_VERSION_DESCRIPTION =
            new Tuple<String>(new String[]{"Server path", "Track"});

    /**
     * Only the first two connection parameter labels are given; the remaining three are null.
     */
    private static final IScmConnectionParameterLabels CONFIGURATION_LABELS =
            new ScmConnectionParameterLabels("Family Name", "Release", null, null, null);

    private Map<String, String> mapEnvironment;

    public static final CmvcSystem INSTANCE = new CmvcSystem();

    private CmvcSystem() {
    }

    public String getName() {
        return "CMVC";
    }

    public String getToken() {
        return "cmvc";
    }

    public Set<String> getTokenAliases() {
        return Collections.emptySet();
    }

    public String getVendorName() {
        return "IBM";
    }

    public String getLocalAtomicChangelistsText() {
        return null;
    }

    public String getSubmittedAtomicChangelistsText() {
        return "Tracks";
    }

    public boolean supportsCheckingAccessPermission() {
        return false;
    }

    public boolean supportsSubmittedAtomicChangelists() {
        return true;
    }

    public boolean supportsLocalAtomicChangelists() {
        return false;
    }

    public boolean supportsDiffs() {
        return false;
    }

    /**
     * Every call returns a new CmvcClientConfiguration; options, askUser and monitor are not used.
     */
    public IScmClientConfiguration getClientConfiguration(IScmOptions options, IAskUser askUser, IProgressMonitor monitor)
            throws ScmConfigurationException {
        return new CmvcClientConfiguration();
    }

    /**
     * Configurations are not derived from a checkout directory; this form always returns null.
     */
    public IScmClientConfiguration getClientConfiguration(File checkout, IScmOptions options, IAskUser askUser,
                                                          IProgressMonitor monitor)
            throws ScmConfigurationException {
        return null;
    }

    public String formatVersion(String versionNumber) {
        return versionNumber;
    }

    public String formatChangelist(String changeId) {
        return changeId;
    }

    /**
     * Shows config B, or an empty string when it is null.
     */
    public String formatClientConfiguration(IScmConnectionParameters params) {
        return StringUtils.defaultString(params.getConfigB());
    }

    public IScmConnectionParameterLabels getClientConfigurationLabels() {
        return CONFIGURATION_LABELS;
    }

    public Tuple<String> getNamedVersionDescription() {
        return NAMED_VERSION_DESCRIPTION;
    }

    /**
     * Has no body, in line with supportsCheckingAccessPermission returning false.
     */
    public void checkAccessPermission(IScmOptions options, IAskUser askUser, String depotPath, String user,
                                      InetAddress host, IProgressMonitor monitor)
            throws ScmConfigurationException, ScmCommunicationException, ScmAccessControlException {
    }

    public boolean canMapToServer(IScmConnectionParameters config) {
        return false;
    }

    public void initializeServer(IScmServer server, IScmConnectionParameters connectionParams) {
    }

    /**
     * Synchronized so the map is built only once. The capacity equals the variable count with load
     * factor 1, so all five entries fit without resizing. Environment changes made after the first
     * call are not seen.
     */
    public synchronized Map<String, String> getEnvironment() {
        if (mapEnvironment == null) {
            mapEnvironment = new HashMap<String, String>(CMVC_ENVIRONMENT_VARS.length, 1);

            for (String var : CMVC_ENVIRONMENT_VARS) {
                mapEnvironment.put(var, EnvironmentUtils.getEnv(var));
            }
        }

        return mapEnvironment;
    }

    /**
     * Each getter reads through getEnvironment, so the first call to any of them builds the map.
     */
    final String getTop() {
        return getEnvironment().get(CMVC_TOP);
    }

    final String getHome() {
        return getEnvironment().get(CMVC_HOME);
    }

    final String getFamily() {
        return getEnvironment().get(CMVC_FAMILY);
    }

    final String getBecome() {
        return getEnvironment().get(CMVC_BECOME);
    }

    final String getRelease() {
        return getEnvironment().get(CMVC_RELEASE);
    }

    /**
     * Renders all five variables as the map's toString text, in {key=value, ...} form.
     */
    final String getConfiguration() {
        return getEnvironment().toString();
    }

    /**
     * Looks first in the bin directory under cmvc_home when that is set, and falls back to the
     * general path lookup only when the first lookup gives null; the result of that second lookup
     * is returned as is.
     */
    public File findCmvcExe(String exeName) {
        File exe = null;

        if (StringUtils.isNotEmpty(getHome())) {
            String bin = PathUtils.joinPaths(getHome(), "bin", File.separatorChar);
            exe = EnvironmentUtils.resolvePath(exeName, new String[] {bin});
        }

        if (exe == null) {
            exe = EnvironmentUtils.resolvePath(exeName);
        }

        return exe;
    }
}
