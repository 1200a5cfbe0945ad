/*
 * Round-trips a DataPackageWriter through an in-memory byte array. Table rows written with
 * writeTableData and a raw entry written through getEntryWriter are read back by visitDataPackage.
 * An anonymous DataPackageVisitorAdapter copies what each callback receives into a local
 * collection for the assertions. The writer is closed before its bytes are taken, so the package
 * is complete when it is read.
 */
package com.welvitro.ccollab.datamodel.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Test;

/**
 * Writes a data package and reads it back.
 */
public class DataPackageWriterTest {

  /**
   * A LinkedHashMap keeps the columns in the order id, then count.
   */
  private static Map<String, Object> row(Object id, Object count) {
    Map<String, Object> row = new LinkedHashMap<String, Object>();
    row.put("id", id);
    row.put("count", count);
    return row;
  }

  @Test
  public void nullIntegerInALaterRowReadsBackAsNull() throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataPackageWriter writer = new DataPackageWriter(bytes);
    // The second row's count is null, following a row in which count held an integer; the row
    // count passed on is 2.
    List<Map<String, Object>> rows = Arrays.asList(row(1, 5), row(2, null));
    writer.writeTableData("com.example.Counter", rows.size(), rows.iterator(), new NullProgressMonitor());
    writer.close();

    final List<Map> read = new ArrayList<Map>();
    DataPackageWriter.visitDataPackage(new DataPackageVisitorAdapter() {
      @Override
      public void visitTableDataRow(String tableName, Map rowData) {
        // Each row is copied into a new HashMap before it is kept.
        read.add(new HashMap(rowData));
      }
    }, new ByteArrayInputStream(bytes.toByteArray()), new NullProgressMonitor());

    assertEquals(2, read.size());
    // assertEquals boxes 5 to an Integer here, so a count that read back as a Long or another type
    // would fail.
    assertEquals(5, read.get(0).get("count"));
    assertEquals(2, read.get(1).get("id"));
    assertNull(read.get(1).get("count"));
  }

  @Test
  public void uncompressedEntryIsWrittenAndReadBack() throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataPackageWriter writer = new DataPackageWriter(bytes);
    // The entry stream is closed before the writer itself is closed.
    OutputStream out = writer.getEntryWriter("notes.txt", false);
    out.write("hello".getBytes(StandardCharsets.UTF_8));
    out.close();
    writer.close();

    final Map<String, String> read = new HashMap<String, String>();
    DataPackageWriter.visitDataPackage(new DataPackageVisitorAdapter() {
      @Override
      public void visitEntry(String path, long size, InputStream in, IProgressMonitor monitor) throws IOException {
        // Each entry is read in full as UTF-8 and stored under its path.
        read.put(path, IOUtils.toString(in, StandardCharsets.UTF_8));
      }
    }, new ByteArrayInputStream(bytes.toByteArray()), new NullProgressMonitor());

    assertEquals("hello", read.get("notes.txt"));
  }
}
