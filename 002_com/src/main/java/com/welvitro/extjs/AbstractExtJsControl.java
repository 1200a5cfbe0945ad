package com.welvitro.extjs;

/**
 * Base of the Ext JS controls: each one renders into the page element with its container id.
 */
public abstract class AbstractExtJsControl
{
    private final String containerId;

    protected AbstractExtJsControl(String containerId)
    {
        this.containerId = containerId;
    }

    public String getContainerId()
    {
        return containerId;
    }
}
