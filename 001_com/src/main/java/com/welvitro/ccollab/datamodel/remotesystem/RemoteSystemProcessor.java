/*
 * Empty abstract base for remote system processors; it declares no members.
 */
package com.welvitro.ccollab.datamodel.remotesystem;

public abstract class RemoteSystemProcessor {
}
