/*
 * Wraps another IScmSystem and forwards each interface call to it, except getName and getToken,
 * which return values held by the proxy and set through setName and setToken. A caller can thereby
 * present an existing SCM system under another name and token while keeping its vendor,
 * formatting, configuration and permission behaviour. The proxy adds no checks or error handling,
 * so results and exceptions come straight from the wrapped system.
 */
package com.welvitro.ccollab.jsonrpc.impl;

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

import java.io.File;
import java.net.InetAddress;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

public class IScmSystemProxy implements IScmSystem {

    /**
     * name and token stay null until the setters are called; the constructor sets only the wrapped
     * system.
     */
    private String name;
    private String token;
    private IScmSystem scmSystem;

    public IScmSystemProxy(IScmSystem isScmSystem) {
        this.scmSystem = isScmSystem;
    }

    @Override
    public String getName() {
        // Returns the proxy's own name, not the wrapped system's.
        return name;
    }

    @Override
    public String getToken() {
        return token;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Aliases still come from the wrapped system, independent of any token set on the proxy.
     */
    @Override
    public Set<String> getTokenAliases() {
        return scmSystem.getTokenAliases();
    }

    @Override
    public String getVendorName() {
        return scmSystem.getVendorName();
    }

    @Override
    public String getSubmittedAtomicChangelistsText() {
        return scmSystem.getSubmittedAtomicChangelistsText();
    }

    @Override
    public String getLocalAtomicChangelistsText() {
        return scmSystem.getLocalAtomicChangelistsText();
    }

    @Override
    public boolean supportsSubmittedAtomicChangelists() {
        return scmSystem.supportsSubmittedAtomicChangelists();
    }

    @Override
    public boolean supportsCheckingAccessPermission() {
        return scmSystem.supportsCheckingAccessPermission();
    }

    @Override
    public boolean supportsLocalAtomicChangelists() {
        return scmSystem.supportsLocalAtomicChangelists();
    }

    @Override
    public boolean supportsDiffs() {
        return scmSystem.supportsDiffs();
    }

    @Override
    public IScmClientConfiguration getClientConfiguration(IScmOptions options, IAskUser askUser, IProgressMonitor monitor) throws ScmConfigurationException {
        return scmSystem.getClientConfiguration(options, askUser, monitor);
    }

    public IScmClientConfiguration getClientConfiguration(File checkout, IScmOptions options, IAskUser askUser, IProgressMonitor monitor) throws ScmConfigurationException {
        return scmSystem.getClientConfiguration(options, askUser, monitor);
    }

    @Override
    public String formatVersion(String versionNumber) {
        return scmSystem.formatVersion(versionNumber);
    }

    @Override
    public String formatChangelist(String changeId) {
        return scmSystem.formatChangelist(changeId);
    }

    @Override
    public String formatClientConfiguration(IScmConnectionParameters connectionParams) {
        return scmSystem.formatClientConfiguration(connectionParams);
    }

    @Override
    public IScmConnectionParameterLabels getClientConfigurationLabels() {
        return scmSystem.getClientConfigurationLabels();
    }

    @Override
    public boolean canMapToServer(IScmConnectionParameters config) {
        return scmSystem.canMapToServer(config);
    }

    @Override
    public void initializeServer(IScmServer server, IScmConnectionParameters connectionParams) {
        scmSystem.initializeServer(server, connectionParams);
    }

    @Override
    public Tuple<String> getNamedVersionDescription() {
        return scmSystem.getNamedVersionDescription();
    }

    @Override
    public void checkAccessPermission(IScmOptions options, IAskUser askUser, String depotPath, String user, InetAddress host, IProgressMonitor monitor) throws ScmConfigurationException, ScmCommunicationException, ScmAccessControlException {
        scmSystem.checkAccessPermission(options, askUser, depotPath, user, host, monitor);
    }
}
