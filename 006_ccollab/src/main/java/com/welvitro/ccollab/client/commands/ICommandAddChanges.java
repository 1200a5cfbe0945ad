package com.welvitro.ccollab.client.commands;

/**
 * Marks the commands that add locally-modified files to a review.
 */
public interface ICommandAddChanges
{
}
