package com.welvitro.ccollab.datamodel.remotesystem;

/**
 * Abstract base for remote system field metadata
 * instances (any field where we'd like to fetch data
 * from the remote system)
 */
public abstract class RemoteSystemIssueMeta {
}
