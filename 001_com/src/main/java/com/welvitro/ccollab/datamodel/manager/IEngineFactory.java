/*
 * Declares one method that builds an Engine and may throw any exception.
 */
package com.welvitro.ccollab.datamodel.manager;

import com.welvitro.ccollab.datamodel.Engine;

/**
 * Creates datamodel engines.
 */
public interface IEngineFactory
{
   public Engine createEngine() throws Exception;
}
