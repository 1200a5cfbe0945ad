package com.welvitro.ccollab.client.commands.admin.config;

import com.welvitro.ccollab.client.commands.Command;

/**
 * Abstract base for subclassing all commands that are related to server configuration.
 */
public abstract class AbstractConfigCommand extends Command {}
