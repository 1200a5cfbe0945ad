package com.welvitro.html.table;

import com.welvitro.ccollab.datamodel.MetaDataDescription;
import com.welvitro.ccollab.datamodel.MetaDataObject;
import com.welvitro.metadata.DataTypeString;
import com.welvitro.metadata.IDataType;
import com.welvitro.metadata.IMetaData;

import java.util.List;

/**
 * Adds the user-defined fields of an object to a table: a column a field, and the fields' values
 * as text, in the same order.
 */
public class MetaDataTableGenerator {
  private static final IDataType TEXT = new DataTypeString();

  private final DataTable table;

  public MetaDataTableGenerator(DataTable table) {
    this.table = table;
  }

  public void addMetaDataColumns(MetaDataObject fields) {
    for (final MetaDataDescription field : fields.getFields()) {
      table.addColumn(new DataColumnMetaData(new IMetaData() {
        public String getTitle() {
          return field.getTitle();
        }

        public IDataType getDataType() {
          return TEXT;
        }
      }));
    }
  }

  /**
   * @param defaultValue the text of a field that is not set
   * @param separator the text between the choices of a multiple-choice field
   */
  public void addMetaDataValues(MetaDataObject fields, List<Object> row, String defaultValue, String separator) {
    for (MetaDataDescription field : fields.getFields()) {
      row.add(fields.getDisplayString(field.getTitle(), defaultValue, separator));
    }
  }
}
