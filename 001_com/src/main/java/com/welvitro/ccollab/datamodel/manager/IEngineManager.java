package com.welvitro.ccollab.datamodel.manager;

import com.welvitro.ccollab.datamodel.Engine;

/** 
 * Interface definition for a component that manages {@link Engine} instances. 
 */
public interface IEngineManager
{
  /**
   * Gets an engine instance.
   * 
   * After acquiring an engine, you <b>must</b> call putBack(engine) when
   * you are finished.
   * 
   * @return the engine for use in servicing requests.
   */
  public Engine acquire() throws Exception;
  
  /**
   * Puts back an engine instance.
   * @param engine
   * @param rebuild should be used to specify when a new datamodel
   * is required.
   */
  public void putBack(Engine engine, boolean rebuild);
}
