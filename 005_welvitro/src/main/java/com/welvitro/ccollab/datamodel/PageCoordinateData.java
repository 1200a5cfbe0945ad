/*
 * Stored fields of a page coordinate: version ids, page, x, y and a pin number, all defaulting to
 * 0 except initialVersionId, which stays null until the id-based initialize sets it.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.internal.DataValidator;

import java.util.Map;

/**
 * Class that represents location on a page.
 * 
 *
 */
class PageCoordinateData extends DataObjectBase<PageCoordinate, PageCoordinateData> {

  private static final int INITIAL_DATABASE_VERSION = 516;
  
  private static final String FIELD_PAGE = "page";
  private static final String FIELD_X = "xPos";
  private static final String FIELD_Y = "yPos";
  
  public Integer versionId = 0;
  public Integer page = 0;
  public Integer xPos = 0;
  public Integer yPos = 0;
  public Integer initialVersionId;
  public Integer pinNumber = 0;
  
  @Override
  public void getValidators(Map<String, DataValidator> validators) {
    // Keeps the base validators, then adds ranges for page, xPos and yPos; the FIELD_ names must
    // match the field names. The version ids and pinNumber get no entry here.
    super.getValidators(validators);
    validators.put(FIELD_PAGE,     new DataValidator(0, Integer.MAX_VALUE).setSince(INITIAL_DATABASE_VERSION));
    validators.put(FIELD_X,     new DataValidator(0, Integer.MAX_VALUE).setSince(INITIAL_DATABASE_VERSION));
    validators.put(FIELD_Y,     new DataValidator(0, Integer.MAX_VALUE).setSince(INITIAL_DATABASE_VERSION));
  }
  
  public void initialize(Version version, Integer page, Integer x, Integer y) {
    // Null arguments leave the current values, so initialize(null, null, 5, 7) keeps versionId 0
    // and page 0 and sets xPos 5 and yPos 7.
    if (version != null) {
      this.versionId = version.getId();
    }
    if (page != null) {
      this.page = page;
    }
    if (x != null) {
      this.xPos = x;
    }
    if (y != null) {
      this.yPos = y;
    }
    
  }  
  
  /**
   * As above, by ids; the pin number is the one the engine gave out for the initial version.
   */
  public void initialize(Integer versionId, Integer initialVersionId, Integer page, Integer x, Integer y, int pinNumber) {
    // Unlike page and position, both ids are assigned even when null.
    this.versionId = versionId;
    this.initialVersionId = initialVersionId;
    if (page != null) {
      this.page = page;
    }
    if (x != null) {
      this.xPos = x;
    }
    if (y != null) {
      this.yPos = y;
    }
    this.pinNumber = pinNumber;
  }

  public PageCoordinateData() {}
  
}
