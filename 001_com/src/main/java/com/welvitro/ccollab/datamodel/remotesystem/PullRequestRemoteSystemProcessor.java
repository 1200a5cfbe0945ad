/*
 * Holds the state that pull-request processors share: engine, remote system, config, service,
 * token and build-status helper; no field is assigned in this class.
 */
package com.welvitro.ccollab.datamodel.remotesystem;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.RemoteSystem;
import com.welvitro.ccollab.datamodel.remotesystem.service.RemoteSystemService;
import com.welvitro.ccollab.datamodel.remotesystem.utils.RemoteSystemUtil;

/**
 * Base processor for the pull request part of a remote system.
 */
public class PullRequestRemoteSystemProcessor extends RemoteSystemProcessor {

    /**
     * BuildStatusProcessor uses engine to create and find relations, and uses remoteSystem to
     * filter them.
     */
    protected Engine engine;

    protected RemoteSystem remoteSystem;

    protected PrRemoteSystemConfig config;

    protected RemoteSystemService remoteSystemService;

    protected RemoteSystemToken token;

    protected BuildStatusProcessor buildStatusProcessor;

    /**
     * Reuses the shared mapper from RemoteSystemUtil.
     */
    public static final ObjectMapper MAPPER = RemoteSystemUtil.MAPPER;

    public static final String COLLABORATOR = "Collaborator";
}
