package com.welvitro.ccollab.datamodel;

public class PageCoordinate extends EngineObjectBase<PageCoordinate, PageCoordinateData> {

  /**
   * Create reference to Page Coordinate
   * 
   * @param engine the {@link Engine} instance
   * @param data data type
   */
  public PageCoordinate(Engine engine, PageCoordinateData data) {
    super(engine, data);
  }

  /**
   * Get the version
   * 
   * @return the version
   */
  public Version getVersion() {
    // Looks the version up by id on every call, without caching. versionId is 0 when the data was
    // initialized without a version.
    return getEngine().loadEngineObjectById(Version.class, data.versionId);
  }
  
  /**
   * Get the page number
   * 
   * @return page number
   */
  public int getPage() {
    // Getters unbox Integer fields, so a null field throws here.
    return data.page;
  }
  
  /**
   * Get the x location of the page coordinate
   * 
   * @return x location
   */
  public int getX() {
    return data.xPos;
  }
  
  /**
   * Get the y location of the page coordinate
   * 
   * @return y location
   */
  public int getY() {
    return data.yPos;
  }
  
}
