package com.welvitro.ccollab.datamodel.client.impl;

/**
 * An IUpdate represents an event or a batch of events, that will need to be dispatched up to any listeners.
 * An IUpdate provides a way for a caller to request that the updates not be fired immediately, and handle the
 * firing at some later time, likely outside of any global locks on the data model objects.
 */
public interface IUpdate extends Runnable
{
}
