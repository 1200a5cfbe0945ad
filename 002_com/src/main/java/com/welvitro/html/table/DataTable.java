/*
 * Holds rows of cell values against a list of column definitions and renders them as an HTML grid,
 * as sideways prompt/value pairs, or as XML. Each row is an Object[] whose length matched the
 * column count when it was added, and cell k is rendered by column k. Every renderer passes its
 * cells through one helper: RawRow cells carry ready markup, WrappedRow cells add a prefix and
 * postfix around an inner value, and all other values are formatted by the column. The printable
 * flag is shared state: when it is set, wrapper prefixes and postfixes are dropped from HTML
 * output, and printXml turns it on and leaves it on.
 */
package com.welvitro.html.table;

import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.html.Browser;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.IAction;
import com.welvitro.html.form.IFormInput;
import com.welvitro.text.AbstractTextDecorator;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.owasp.esapi.ESAPI;

/**
 * A class for maintaining tabular data for the sake of displaying to a user or outputting as XML
 */
public class DataTable {
  /**
   * Each element is an Object[] that addRow checked against the column count at the time it was
   * added.
   */
  private ArrayList rows = new ArrayList();
  private ArrayList<IDataColumn> cols = new ArrayList<IDataColumn>();
  /**
   * When true, body rows alternate between the EvenRow and OddRow CSS classes.
   */
  private boolean banded = true;
  /**
   * When true, emitCellHtml writes only the inner value of a WrappedRow and leaves out its prefix
   * and postfix.
   */
  private boolean printable = false;
  /**
   * A null or empty title means no h2 heading is written.
   */
  private String title = null;
  private String cssId = "";
  private String cssClass = "";

  /** Decides which rows are kept by {@link DataTable#filter(IRowFilter)} */
  public interface IRowFilter {
    /**
     * Return false to have the row removed from the table.
     */
    boolean acceptRow(Object[] row);
  }

  //========== Methods for populating the data =============

  /**
   * Add another column to the table and return it.
   */
  public final IDataColumn addColumn(IDataColumn col) {
    cols.add(col);
    return col;
  }

  /** Add the specified columns to this table */
  public final void addColumns(IDataColumn... colList) {
    addColumns(Arrays.asList(colList));
  }
  public final void addColumns(List<? extends IDataColumn> colList) {
    cols.addAll(colList);
  }

  public final void addRow(Object... row) {
    // The arity check uses the current column count, so add the columns before the rows. For
    // example, with 3 columns, addRow(a, b) throws "Items in row = 2; num columns = 3".
    if (row.length != getColumns().size()) throw new RuntimeException("Items in row = " + row.length + "; num columns = " + getColumns().size());
    rows.add(row);
  }
  public final void addRows(Iterator iter) {
    while (iter.hasNext()) {
      // Each element must be an Object[]. As a varargs argument, the array itself becomes the
      // stored row.
      addRow((Object[])iter.next());
    }
  }
  /**
   * Filter the rows of this DataTable, removing those the filter does not accept
   */
  protected void filter(IRowFilter filter) {
    if (filter == null) return;
    // Walks from the end so a removal never shifts an index that is still to be visited. With 3
    // rows it checks 2, then 1, then 0.
    for (int r=rows.size(); r-->0;) {
      if (!filter.acceptRow((Object[])rows.get(r))) rows.remove(r);
    }
  }


  /**
   * Sort the contained rows in the indicated order
   * @param secondary column index must be a Comparable
   * @param tertiary if it's valid then its column index must reference a Comparable value
   */
  public final void sort(final int primary, final int secondary, final int tertiary) {
    sort(new Comparator<Object[]>() {
           public int compare(Object[] a, Object[] b) {
             int cmp = 0;
             // The primary column is always compared. A negative secondary or tertiary index skips
             // that key. For example, sort(0, 2, -1) orders rows by column 0 and breaks ties with
             // column 2.
             if (cmp == 0) cmp = ((Comparable)a[primary]).compareTo(b[primary]);
             if (cmp == 0 && secondary >= 0) cmp = ((Comparable)a[secondary]).compareTo(b[secondary]);
             if (cmp == 0 && tertiary >= 0) cmp = ((Comparable)a[tertiary]).compareTo(b[tertiary]);
             return cmp;
           }
         });
  }

  public final void sort(Comparator<Object[]> comparer) {
    // Collections.sort is stable, so rows that compare equal keep their insertion order.
    Collections.sort(rows, comparer);
  }


  //========= Methods for rendering the table ===============

  public final void print(HtmlWriter out, Engine engine) throws IOException {
    print(out, engine, CollabReusable.getDefaultTextDecorator());
  }

  public final void print(HtmlWriter out, Engine engine, AbstractTextDecorator decorator) throws IOException {
    // Integer.MAX_VALUE as maxRows means every row is printed.
    print(out, engine, decorator, Integer.MAX_VALUE);
  }

  public final void print(HtmlWriter out, Engine engine, AbstractTextDecorator decorator, int maxRows) throws IOException {
    int numColumns = cols.size();
    if (title != null && title.length() > 0) {
      out.println("<h2>" + title + "</h2>");
    }

    // The table always carries the DataTable class, followed by cssClass and cssId.
    out.println("<table class=\"DataTable " + cssClass + "\" id=\"" + cssId + "\" cellspacing=0 cellpadding=0>");
    out.println("<thead><tr>");
    /* Write table headers */
    String[] columnCssClassAttribute = new String[numColumns];
    for (int k=0; k<numColumns; ++k) {
      IDataColumn col = cols.get(k);
      // The class attribute is built once per column and reused for every body cell in that
      // column. For example, with an empty left-border class and CSS class "num", column 0 becomes
      // " num" + " " + "firstCol", written as class=" num firstCol".
      columnCssClassAttribute[k] = col.getLeftBorderClass() + " " + col.getCssClass();
      if (k == 0) {
        if (columnCssClassAttribute[k].length() > 0) columnCssClassAttribute[k] = columnCssClassAttribute[k] + " ";
        columnCssClassAttribute[k] = columnCssClassAttribute[k] + "firstCol";
      }
      if (columnCssClassAttribute[k].length() > 0) {
        columnCssClassAttribute[k] = " class=\"" + columnCssClassAttribute[k] + "\" ";
      }
      // Only header cells get the column's CSS style appended after text-align; body cells do not.
      out.print("<th style=\"text-align: " + col.getAlignHoriz() + ";" + col.getCssStyle() + "\"" + columnCssClassAttribute[k] + ">");

      // An empty title renders as &nbsp;. Any other title is HTML-encoded.
      if (getColumnTitle(col).length() == 0)
        out.print("&nbsp;");
      else
        out.print(ESAPI.encoder().encodeForHTML(getColumnTitle(col)));

      out.print("</th>");
    }
    out.println("</tr></thead>");

    /* Write the body rows */
    Iterator rowIter = rows.iterator();
    // Stops after maxRows rows or when the rows run out, so a maxRows of 0 or less gives an empty
    // body.
    for (int rowCount = 0; rowCount < maxRows && rowIter.hasNext(); ++rowCount) {
      Object[] row = (Object[])rowIter.next();
      // The zero-based count makes the first row EvenRow and the second OddRow. Without banding
      // the class attribute is empty.
      String rowClass = isBanded() ? ((rowCount & 1) == 1 ? "OddRow" : "EvenRow") : "";
      out.print("<tr class=\"" + rowClass + "\">");
      for (int k=0; k<numColumns; ++k) {
        IDataColumn col = cols.get(k);
        Object rowData = row[k];
        String nowrap = col.canWrap() ? "" : " nowrap ";
        String tag = col.isHeader() ? "th" : "td"; // header columns render their cells as row headers
        String extraStyle = col.isHeader() ? "vertical-align: top;" : "";
        // Header columns render their cells as th with top vertical alignment. All cells reuse the
        // column's class attribute from the header pass.
        out.print("<" + tag + " style=\"text-align: " + col.getAlignHoriz() + ";" + extraStyle + "\"" + nowrap + columnCssClassAttribute[k] + ">");
        emitCellHtml(out, engine, col, rowData, decorator);
        out.print("</" + tag + ">");
      }
      out.println("</tr>");
    }

    out.println("</table>");
  }

  /**
   * All three renderers get titles through this method, so a subclass can override it to change
   * the headings, the sideways prompts and the XML tag names at once.
   */
  protected String getColumnTitle(IDataColumn col) {
    return col.getTitle();
  }

  /**
   * Render the first row of the table <b>sideways</b>: one &lt;tr&gt; for each non-divider <b>column</b>.
   * The output will use a two-column layout on each row.
   */
  public final void printSideways(HtmlWriter out, Engine engine, AbstractTextDecorator decorator) throws IOException {
    // One display column gives one prompt/value pair per table row.
    printSideways(out, engine, decorator, 1);
  }

  /** Print the table with multiple prompt/values on each row */
  public final void printSideways(HtmlWriter out, Engine engine, AbstractTextDecorator decorator, int numDisplayColumns) throws IOException {
    int numColumns = cols.size();
    if (title != null && title.length() > 0) {
      out.println("<h2>" + title + "</h2>");
    }
    out.println("<table class=\"PromptTable " + cssClass + "\" id=\"" + cssId + "\" cellspacing=0 cellpadding=0 border=0>");
    // Only the first row is rendered, so the table must hold at least one row; rows.get(0) throws
    // on an empty list.
    Object[] rowData = (Object[])rows.get(0);
    int displayColIdx = 0;
    for (int k = 0; k < numColumns; ++k) {
      IDataColumn col = cols.get(k);
      // A divider closes any partly filled row, restarts the pair count, and writes a heading cell
      // spanning numDisplayColumns * 2 cells, one th and one td per pair.
      if (col instanceof DataColumnDivider) {
        printDrainDisplayColumns(out, displayColIdx, numDisplayColumns);
        displayColIdx = 0;
        out.print("<tr><td colspan=" + (numDisplayColumns * 2) + "><h3>");
        if (getColumnTitle(col).length() == 0)
          out.print("&nbsp;");
        else
          out.print(ESAPI.encoder().encodeForHTML(getColumnTitle(col)));
        out.print("</h3></td></tr>");
      }
      else {
        // A new tr opens only at the start of a row of pairs.
        if (displayColIdx == 0) out.println("<tr>");
        out.print("<th>");
        if (getColumnTitle(col).length() == 0)
          out.print("&nbsp;");
        else
          out.print(ESAPI.encoder().encodeForHTML(getColumnTitle(col)) + ":");
        out.print("</th>");
        String nowrap = col.canWrap() ? "" : " nowrap ";
        out.print("<td" + nowrap + ">");
        emitCellHtml(out, engine, col, rowData[k], decorator);
        out.print("</td>");
        // The row closes after numDisplayColumns pairs. With 2 display columns and three plain
        // columns, pairs 1 and 2 fill the first row and pair 3 starts a second row, which the
        // final drain pads.
        if (++displayColIdx == numDisplayColumns) {
          out.println("</tr>");
          displayColIdx = 0;
        }
      }
    }
    // Closes the last row if it was left part full.
    printDrainDisplayColumns(out, displayColIdx, numDisplayColumns);
    out.println("</table>");
  }

  /**
   * Pads the open row with empty th/td pairs, then closes it. It does nothing at the start of a
   * row. For example, with displayColIdx 1 and numDisplayColumns 3, the loop runs for 1 and 2 and
   * writes two pads.
   */
  private void printDrainDisplayColumns(HtmlWriter out, int displayColIdx, int numDisplayColumns) throws IOException {
    if (displayColIdx == 0) return;
    while (displayColIdx > 0 && displayColIdx++ < numDisplayColumns) {
      out.println("<td>&nbsp;</td><td>&nbsp;</td>");
    }
    out.println("</tr>");
  }

  /** Prints the XML represention for this table */
  public final void printXml(HtmlWriter out, String collectionName, String rowName) throws IOException {
    int numColumns = cols.size();
    // One Properties object is reused for every cell and cleared before each getCellXml call.
    Properties attributes = new Properties();
    String[] colTags = new String[numColumns];
    // Build a list of column tag names
    for (int c = 0; c < numColumns; ++c) {
      IDataColumn col = cols.get(c);
      // Tag names come from the column titles. A column whose tag comes out empty is skipped in
      // every row.
      colTags[c] = CollabReusable.makeXmlTag(getColumnTitle(col));
    }
    out.println("<" + collectionName + " num-rows=\"" + rows.size() + "\">");
    // The flag stays set after this method returns, so later HTML prints leave out WrappedRow
    // prefixes and postfixes.
    setPrintable(true);

    Iterator rowIter = rows.iterator();
    while (rowIter.hasNext()) {
      Object[] row = (Object[])rowIter.next();
      out.print("<" + rowName + ">");
      String openDividerTag = null;
      for (int k=0; k<numColumns; ++k) {
        IDataColumn col = cols.get(k);
        if (colTags[k].length() > 0) {
          // A divider opens an element that encloses the following cells. The element closes at
          // the next divider or at the end of the row.
          if (col instanceof DataColumnDivider) {
            if (openDividerTag != null) out.println("</" + openDividerTag + ">");
            openDividerTag = colTags[k];
            out.println("<" + openDividerTag + ">");
          }
          else {
            attributes.clear();
            String rowXml = getCellXml(col, row[k], attributes);
            out.printXml(colTags[k], attributes, rowXml);
          }
        }
      }
      if (openDividerTag != null) out.println("</" + openDividerTag + ">");
      out.println("</" + rowName + ">");
    }
    out.println("</" + collectionName + ">");
  }

  /**
   * Unwraps WrappedRow layers recursively until it reaches a RawRow, a null or a plain value. A
   * null cell writes nothing, not even &nbsp;.
   */
  private void emitCellHtml(HtmlWriter out, Engine engine, IDataColumn column, Object cellData, AbstractTextDecorator decorator) throws IOException {
    // A null cell writes nothing, not even &nbsp;.
    if (cellData == null) return;
    if (cellData instanceof RawRow) {
      // RawRow markup is written unchanged.
      out.print(((RawRow)cellData).getHtml());
      return;
    }
    if (cellData instanceof WrappedRow) {
      WrappedRow wrapper = (WrappedRow)cellData;
      // In printable mode the wrapper's markup is dropped but its inner value is still rendered.
      // Nested wrappers are handled the same way at each level.
      if (isPrintable()) {
        emitCellHtml(out, engine, column, wrapper.getInner(), decorator);
        return;
      }
      out.print(wrapper.getPrefixHtml());
      emitCellHtml(out, engine, column, wrapper.getInner(), decorator);
      out.print(wrapper.getPostfixHtml());
      return;
    }
    String htmlContent = column.getHtmlContent(engine, cellData, decorator, out.getBrowser());
    // Only results from the column are replaced with &nbsp;; RawRow and null cells are not.
    if (htmlContent.length() == 0) htmlContent = "&nbsp;";
    out.print(htmlContent);
  }

  private String getCellXml(IDataColumn column, Object cellData, Properties attributes) {
    // A null cell gives empty content. A RawRow's markup becomes the content. A WrappedRow
    // contributes only its inner value, whatever the printable flag is.
    if (cellData == null) return "";
    if (cellData instanceof RawRow) return ((RawRow)cellData).getHtml();
    if (cellData instanceof WrappedRow) {
      WrappedRow wrapper = (WrappedRow)cellData;
      return getCellXml(column, wrapper.getInner(), attributes);
    }
    return column.getXmlContent(cellData, attributes);
  }

  //========== Accessors ==========

  public List getRows() {
    // Returns the live list, so changes to it change the table directly.
    return rows;
  }
  public final List<IDataColumn> getColumns() {
    return cols;
  }
  public final IDataColumn getColumn(int index) {
    return cols.get(index);
  }

  public final boolean isBanded() {
    return banded;
  }
  public final void setBanded(boolean banded) {
    this.banded=banded;
  }

  public final boolean isPrintable() {
    return printable;
  }
  public final void setPrintable(boolean printable) {
    this.printable = printable;
  }

  public final String getTitle() {
    return title;
  }
  public final void setTitle(String title) {
    this.title = title;
  }
  public final String getCssId() {
    return cssId;
  }
  public final void setCssId(String cssId) {
    this.cssId=cssId;
  }
  public final String getCssClass() {
    return cssClass;
  }
  public final void setCssClass(String cssClass) {
    this.cssClass=cssClass;
  }

  /** A piece of text to put in a cell space. The text is unchanged by the table */
  public static class RawRow {
    private String html;

    public RawRow(String html) {
      this.html=html;
    }

    /**
     * Renders the form input into an in-memory buffer through an HtmlWriter for the given browser.
     * The text captured so far becomes the cell markup.
     */
    public RawRow(Controller controller, Browser browser, IFormInput input) {
      StringWriter buffer = new StringWriter();
      try {
        input.printFormElement(controller, new HtmlWriter(buffer, browser));
      }
      catch (IOException e) {}
      html = buffer.getBuffer().toString();
    }
    public String getHtml() {
      return html;
    }
  }

  /** Wraps another value with pre- and postfix strings */
  public static class WrappedRow {
    private Object obj;
    private String prefixHtml;
    private String postfixHtml;

    public WrappedRow(Object obj, String prefixHtml, String postfixHtml) {
      this.obj = obj;
      this.prefixHtml = prefixHtml;
      this.postfixHtml = postfixHtml;
    }

    public WrappedRow(IAction action) {
      this.obj = action.getTitle();
      if (action.getUrl()!=null) {
        this.postfixHtml = "</a>";
        StringBuilder prefix = new StringBuilder(30);
        prefix.append("<a");
        if (StringUtils.isNotBlank(action.getUrl())) {
          prefix.append(" href=\"");
          prefix.append(action.getUrl());
          prefix.append('"');
          if (action.getUrl().startsWith("http://")) prefix.append(" target=_blank");
        }
        if (StringUtils.isNotBlank(action.getTooltip())) {
          prefix.append(" title=\"");
          prefix.append(HtmlWriter.quotedEncode(action.getTooltip()));
          prefix.append('"');
        }
        if (StringUtils.isNotBlank(action.getOnClick())) {
          prefix.append(" onclick=\"");
          prefix.append(action.getOnClick());
          prefix.append('"');
        }
        prefix.append('>');
        this.prefixHtml = prefix.toString();
      }
      else {
        this.prefixHtml = "";
        this.postfixHtml = "";
      }
    }

    public Object getInner() {
      return obj;
    }
    public String getPrefixHtml() {
      return prefixHtml;
    }
    public String getPostfixHtml() {
      return postfixHtml;
    }
  }

  //====== Implementation =======

  static final Log log = LogFactory.getLog(DataTable.class);
}
