package com.welvitro.html.table;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.html.Browser;
import com.welvitro.metadata.IDataType;
import com.welvitro.text.AbstractTextDecorator;

import java.util.Properties;

/**
 * A column of a DataTable: its title, layout and how cell values are rendered
 */
public interface IDataColumn {
  String getCssClass();
  void setCssClass(String cssClass);
  String getCssStyle();
  void setCssStyle(String cssStyle);
  String getAlignHoriz();
  String getTitle();
  void setTitle(String title);
  boolean canWrap();
  boolean isHeader();
  IDataColumn setLeftBorderStyleBit(int cssStyleBit, boolean value);
  String getLeftBorderClass();
  IDataType getDataType();
  String getContent(Object obj);
  /**
   * DataTable replaces an empty result with &nbsp; when writing the cell.
   */
  String getHtmlContent(Engine engine, Object obj, AbstractTextDecorator stringFormatter, Browser browser);
  /**
   * Fills attributeResult with the element's XML attributes. DataTable clears the map before each
   * call.
   */
  String getXmlContent(Object obj, Properties attributeResult);
}
