/*
 * Holds an ordered list of labelled values and renders it as a two-column HTML table or as an XML
 * fragment. Each row pairs an IDataColumn with its data through two parallel lists. The column's
 * type decides whether the data is a nested DataList, a DataTable or a plain value that the column
 * formats. Nested lists and tables recurse into their own print methods.
 */
package com.welvitro.html;

import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.html.table.DataColumnDataList;
import com.welvitro.html.table.DataColumnDataTable;
import com.welvitro.html.table.DataTable;
import com.welvitro.html.table.IDataColumn;
import com.welvitro.text.AbstractTextDecorator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

import org.owasp.esapi.ESAPI;

/**
 * A representation of information in a list.
 * Attributes are represented in a two-column list.
 * <br>A DataList displays Object information in the following way
 * <br>- according to its corresponding IDataColumn
 */
public class DataList
{
    public DataList(String title)
    {
        _title = title;
    }

    public final String getTitle()
    {
        return _title;
    }

    /**
     * Appending to both lists together keeps _cols and _rows the same length, so index r in one
     * matches index r in the other.
     */
    public final void addRow(IDataColumn metaData, Object data)
    {
        _cols.add(metaData);
        _rows.add(data);
    }

    /**
     * Emit an HTML table containing the data formatted as well-formed HTML.
     */
    public final void printHtml(HtmlWriter out, Engine engine, AbstractTextDecorator decorator) throws IOException
    {
        out.println("<table class=DataTable cellspacing=0 cellpadding=0>");

        for (int r = 0; r < _rows.size(); r++)
        {
            IDataColumn metaData = (IDataColumn)_cols.get(r);
            String prompt = ESAPI.encoder().encodeForHTML(metaData.getTitle());
            // The data must match the column's kind: a DataColumnDataList row must hold a
            // DataList, and a DataColumnDataTable row a DataTable, or the cast throws
            // ClassCastException.
            if (metaData instanceof DataColumnDataList)
            {
                DataList dataList = (DataList)_rows.get(r);
                // A nested list is headed by its own title rather than the column title. Either
                // title is HTML-encoded through ESAPI first.
                prompt = ESAPI.encoder().encodeForHTML(dataList.getTitle());
                out.print("<tr><td class=DataTable>&nbsp;</td><td class=DataTable><h4><u>" + prompt + "</u></h4>");
                dataList.printHtml(out, engine, decorator);
                out.println("</td></tr>");
            }
            else if (metaData instanceof DataColumnDataTable)
            {
                DataTable dataTable = (DataTable)_rows.get(r);
                out.print("<tr><td class=DataTable>&nbsp;</td><td class=DataTable><h4><u>" + prompt + "</u></h4>");
                dataTable.print(out, engine, decorator);
                out.println("</td></tr>");
            }
            else
            {
                out.print("<tr><td class=DataTable><b>" + prompt + ":</b></td><td class=DataTable>");
                emitHtmlForData(out, engine, metaData, _rows.get(r), decorator);
                out.print("</td></tr>");
            }
        }

        out.println("</table>");
    }

    /**
     * Emit the data as an XML document fragment
     * Note: we reuse the properties object for all columns (written to XML and then ignored).
     */
    public final void printXml(HtmlWriter out) throws IOException
    {
        Properties attributes = new Properties();
        String titleTag = CollabReusable.makeXmlTag(_title);
        out.println("<" + titleTag + ">");

        for (int r = 0; r < _rows.size(); r++)
        {
            IDataColumn metaData = (IDataColumn)_cols.get(r);

            if (metaData instanceof DataColumnDataList)
            {
                // A nested list writes its own title element, so the column title is not used
                // here, unlike tables and plain values.
                DataList dataList = (DataList)_rows.get(r);
                dataList.printXml(out);
            } else if (metaData instanceof DataColumnDataTable)
            {
                DataTable dataTable = (DataTable)_rows.get(r);
                String dataTag = CollabReusable.makeXmlTag(metaData.getTitle());
                // If makeXmlTag turns the column title into tag T, the table is wrapped in T and
                // each of its rows is named T-row.
                dataTable.printXml(out, dataTag, dataTag + "-row");
            }
            else
            {
                // Clearing here stops attributes set by the previous column's getXmlContent from
                // being written on this element.
                attributes.clear();
                String data = getXmlForData(metaData, _rows.get(r), attributes);
                String dataTag = CollabReusable.makeXmlTag(metaData.getTitle());
                out.printXml(dataTag, attributes, data);
            }
        }

        out.println("</" + titleTag + ">");
    }

    /**
     * Returns "" for null data; otherwise returns the column's plain-text content.
     */
    private String getTextForData(IDataColumn metaData, Object data)
    {
        if (data == null)
        {
            return "";
        }
        else
        {
            return metaData.getContent(data);
        }
    }

    /**
     * getXmlContent is not called for null data, so the attributes stay empty and the content is
     * "".
     */
    private String getXmlForData(IDataColumn metaData, Object data, Properties attributes)
    {
        if (data == null)
        {
            return "";
        }
        else
        {
            return metaData.getXmlContent(data, attributes);
        }
    }

    /**
     * Null data prints a non-breaking space. Otherwise the column renders the value using the
     * engine, the decorator and the writer's browser.
     */
    private void emitHtmlForData(HtmlWriter out, Engine engine, IDataColumn metaData,
                                 Object data, AbstractTextDecorator decorator) throws IOException
    {
        if (data == null)
        {
            out.print("&nbsp;");
        }
        else
        {
            out.print(metaData.getHtmlContent(engine, data, decorator, out.getBrowser()));
        }

    }

    private String _title;
    /**
     * _cols holds IDataColumn entries and _rows holds the matching data objects, any of which may
     * be null.
     */
    private ArrayList _cols = new ArrayList();
    private ArrayList _rows = new ArrayList();
}
