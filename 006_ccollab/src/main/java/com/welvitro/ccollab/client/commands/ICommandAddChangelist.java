package com.welvitro.ccollab.client.commands;

/**
 * Marks the commands that attach an atomic changelist to a review.
 */
public interface ICommandAddChangelist
{
}
