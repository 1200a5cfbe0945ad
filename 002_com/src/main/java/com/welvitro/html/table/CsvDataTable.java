package com.welvitro.html.table;

import com.welvitro.io.CsvWriter;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Writes a table as comma-separated values: a header line of the column titles, then one line a
 * row, each cell as its column renders it as text.
 */
public class CsvDataTable {
  private final CsvWriter writer;
  private final List<IDataColumn> columns = new ArrayList<IDataColumn>();

  public CsvDataTable(Writer out) {
    this.writer = new CsvWriter(out);
  }

  public void addColumns(Collection<? extends IDataColumn> newColumns) {
    columns.addAll(newColumns);
  }

  public void writeHeader() throws IOException {
    for (IDataColumn column : columns) {
      writer.writeCell(column.getTitle());
    }
    writer.writeEndOfLine();
  }

  public void writeRow(Object[] row) throws IOException {
    for (int k = 0; k < columns.size(); k++) {
      writer.writeCell(columns.get(k).getContent(k < row.length ? row[k] : null));
    }
    writer.writeEndOfLine();
  }

  public void close() throws IOException {
    writer.close();
  }
}
