/*
 * Builds and reads a zip data package. The writer puts several kinds of entries into one
 * ZipOutputStream: system, product and engine properties; table rows as XML entries named
 * tabledata.<table>.xml; large objects as data-<name>.lob entries; and files added by exporters.
 * visitDataPackage walks such a zip back and passes each entry to an IDataPackageVisitor.
 * DatabaseDumpDataType turns values into attribute text when writing, and getTypedObject turns
 * that text back when reading. Only one entry is open at a time, so each write method ends its
 * entry when it completes, and a stream from getEntryWriter must be closed before the next write.
 */
package com.welvitro.ccollab.datamodel.manager;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.IEngineDataClassVisitor;
import com.welvitro.ccollab.datamodel.IEngineImplementation;
import com.welvitro.ccollab.datamodel.IEngineImplementationDataStore;
import com.welvitro.ccollab.datamodel.IEngineObject;
import com.welvitro.ccollab.datamodel.MetaDataValue;
import com.welvitro.ccollab.datamodel.MetaDataValueDataBase;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.io.XmlWriter;
import com.welvitro.progress.IOUtilsWithProgress;
import com.welvitro.progress.IteratorWithProgress;
import com.welvitro.util.EnvironmentUtils;
import com.welvitro.util.NumberUtils;
import com.welvitro.util.SmartBearUtils;
import com.welvitro.util.UtcDateUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.ObjectUtils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ProxyOutputStream;
import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

public class DataPackageWriter
{

    /**
     * Entries default to DEFLATE at level 6, and the archive comment names the company, product
     * and version from Product.current.
     */
    public DataPackageWriter(OutputStream os)
    {
        zip = new ZipOutputStream(os);
        zip.setLevel(6);
        zip.setMethod(ZipOutputStream.DEFLATED);
        zip.setComment(
                Product.current.getCompanyLegalName() + " Data Dump from " +
                        Product.current.getProductName() + " " + Product.current.getProductVersion());
    }

    public void close() throws IOException
    {
        zip.close();
    }

    /**
     * Entry stream handed out by getEntryWriter; writes go straight to the shared zip, and closing
     * it ends only the current entry, never the archive.
     */
    private class ZipEntryOutputStream extends ProxyOutputStream
    {

        public ZipEntryOutputStream()
        {
            super(zip);
        }

        @Override
        public void close() throws IOException
        {
            flush();
            zip.closeEntry();
            // Restores level 6, because getEntryWriter may have set NO_COMPRESSION and entries
            // opened later by putNextEntry alone would otherwise inherit it.
            zip.setLevel(6);
        }

    }

    /**
     * Wraps the zip input for one entry; close ends that entry instead of closing the whole
     * ZipInputStream, so a visitor or parser that closes its stream leaves the remaining entries
     * readable.
     */
    private static class ZipEntryInputStream extends FilterInputStream
    {

        public ZipEntryInputStream(ZipInputStream zip)
        {
            super(zip);
        }

        @Override
        public void close() throws IOException
        {
            ((ZipInputStream)in).closeEntry();
        }
    }


    /**
     * Dispatches each entry by name: tabledata.*.xml is parsed with SAX into table callbacks,
     * data-*.lob goes to visitLargeObject, and anything else goes to visitEntry with its declared
     * size. The zip, and with it ins, is closed even on failure, and a SAXException comes out as
     * an IOException carrying only its message.
     */
    public static void visitDataPackage(IDataPackageVisitor visitor, InputStream ins,
            IProgressMonitor progress)
            throws IOException
    {

        // Each entry takes 1000 of the 50000 ticks, so the bar reaches its total after 50 entries.
        progress.beginTask("Loading data", 50000);

        SmartBearUtils.setupXmlParser();

        ZipInputStream zip = new ZipInputStream(ins);
        ZipEntry entry;

        try
        {
            while ((entry = zip.getNextEntry()) != null)
            {
                IProgressMonitor visitProgress = new SubProgressMonitor(progress, 1000);
                InputStream data = new ZipEntryInputStream(zip);

                if (entry.getName().startsWith("tabledata.") && entry.getName().endsWith(".xml"))
                {
                    XMLReader xmlReader = XMLReaderFactory.createXMLReader();
                    // never resolve external entities referenced by package contents
                    xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    xmlReader.setContentHandler(new TableDataXmlHandler(visitor, visitProgress));
                    xmlReader.parse(new InputSource(data));
                }
                else if (entry.getName().startsWith("data-") && entry.getName().endsWith(".lob"))
                {
                    // Strips the 5-character prefix and the 4-character suffix, e.g. data-abc.lob
                    // gives abc.
                    String lobName = entry.getName().substring(
                            5, entry.getName().length() - 4);
                    visitor.visitLargeObject(lobName, data);
                }
                else
                {
                    // ZipEntry.getSize() is -1 when the size is not known from the entry header.
                    visitor.visitEntry(entry.getName(), entry.getSize(), data, visitProgress);
                }

                // Ends the entry even when the visitor left data unread, so the next getNextEntry
                // starts at the following entry.
                zip.closeEntry();
                visitProgress.done();
            }
        }
        catch (SAXException e)
        {
            throw new IOException("Data format error: " + e.getMessage());
        }

        finally
        {
            zip.close();
        }

        progress.done();
    }

    /**
     * SAX handler for one tabledata entry: a table element starts a table and its progress, column
     * elements record each column's dump type, and each row element is converted with those types
     * and sent to the visitor.
     */
    private static class TableDataXmlHandler extends DefaultHandler
    {

        private final IDataPackageVisitor visitor;

        public TableDataXmlHandler(IDataPackageVisitor visitor, IProgressMonitor progress)
        {
            this.visitor = visitor;
            this.progress = progress;
        }

        public void startElement(String uri, String name, String qName, Attributes attrs) throws SAXException
        {
            if ("table".equals(name))
            {
                tableName = attrs.getValue("name");
                // nrows is parsed with 0 as the fallback value and only sizes the progress and the
                // log message.
                nRows = NumberUtils.parseInteger(attrs.getValue("nrows"), 0);

                // Clears values left from a previous table. Within a table the same map is reused,
                // so each row overwrites the entries of the one before, and a visitor must copy
                // any row it wants to keep.
                row.clear();

                String taskMessage = "Loading " + nRows + " rows for " + getPrettyTableName(tableName);
                progress.beginTask(taskMessage, nRows);
                // The wrapper takes all nRows ticks of this task and is begun again with nRows, so
                // each worked(1) below counts exactly one row.
                progress = new TableRowProgress(progress, nRows);    // override row callback
                progress.beginTask("", nRows);    // have to do this again for the new progress monitor

                log.info(taskMessage);

                visitor.visitTableStart(tableName);
            }
            else if ("column".equals(name))
            {
                // Maps column name to dump type name; the writer emits these before the rows, so
                // every row attribute can be looked up.
                columnTypes.put(attrs.getValue("name"), attrs.getValue("type"));
            }
            else if ("row".equals(name))
            {
                for (int i = 0; i < attrs.getLength(); i++)
                {
                    String colName = attrs.getLocalName(i);
                    // Attribute local names are the column names written by writeTableData, and
                    // each value is turned back into a String, Character, Integer or Date by its
                    // column's type.
                    row.put(colName, getTypedObject(attrs.getValue(i), DatabaseDumpDataType.fromDumpName(columnTypes.get(colName))));
                }

                visitor.visitTableDataRow(tableName, row);

                progress.worked(1);
            }
        }

        public void endElement(String uri, String name, String qName) throws SAXException
        {
            if ("table".equals(name))
            {
                visitor.visitTableEnd(tableName);

                // done() on the TableRowProgress also writes the final row-count log line.
                progress.done();
            }
        }

        /**
         * Progress for one table that also reports the row count to the log and as a subtask once
         * per 1000 rows, plus once at the end; with 2500 rows it logs at 1000, 2000 and then, from
         * done, 2500.
         */
        private static class TableRowProgress extends SubProgressMonitor
        {

            private static final int EMIT_PROGRESS_WHEN_TICKS = 1000;

            private final int maxTicks;
            private int ticksWorked;
            private int ticksLastLog;

            public TableRowProgress(IProgressMonitor monitor, int ticks)
            {
                super(monitor, ticks);

                maxTicks = ticks;
                ticksWorked = 0;
                ticksLastLog = 0;
            }

            @Override
            public void worked(int ticks)
            {
                super.worked(ticks);
                ticksWorked += ticks;

                if (ticksWorked >= ticksLastLog + EMIT_PROGRESS_WHEN_TICKS)
                {
                    logProgress();
                }
            }

            @Override
            public void done()
            {
                super.done();

                logProgress();
            }

            private void logProgress()
            {
                // Skips the report when no rows were worked since the last one, so done() after
                // exactly 2000 of 2000 rows does not repeat it.
                if (ticksWorked > ticksLastLog)
                {
                    log.info("\tLoaded " + ticksWorked + " of " + maxTicks + " rows");
                    subTask("Loaded " + ticksWorked + " of " + maxTicks + " rows");
                    ticksLastLog = ticksWorked;
                }
            }
        }

        /**
         * Column name to typed value for the current row; cleared only when a table starts.
         */
        private final HashMap row = new HashMap();
        private final HashMap<String, String> columnTypes = new HashMap<String, String>();
        private IProgressMonitor progress;
        private String tableName;
        private int nRows;
    }

    /**
     * A null modifier leaves rows and large objects as they are.
     */
    public void setDataModifier(IExportDataModifier modifier)
    {
        rowModifier = modifier;
    }


    /**
     * A null iterable writes nothing; each exporter adds its own entries through this writer, as
     * AbstractFileSystemExporter does via getEntryWriter.
     */
    public void writeFiles(Iterable<IDataExporter> exporters) throws IOException
    {
        if (exporters != null)
        {
            for (IDataExporter exporter : exporters)
            {
                exporter.writeFiles(this);
            }
        }
    }

    /**
     * The caller must close the returned stream to end the entry before any other write. With
     * compress false the entry still uses the DEFLATED method, but at Deflater.NO_COMPRESSION.
     */
    public OutputStream getEntryWriter(String fileName, boolean compress)
            throws IOException
    {
        ZipEntry entry = new ZipEntry(fileName);
        entry.setMethod(ZipEntry.DEFLATED);
        zip.setLevel(compress ? 6 : Deflater.NO_COMPRESSION);
        zip.putNextEntry(entry);

        return new ZipEntryOutputStream();
    }

    /**
     * Writes three text entries of key=value lines: JVM system properties and environment
     * variables, each sorted by key, then a fixed list of product values.
     */
    public void writeSystemProperties() throws IOException
    {
        log.info("Writing system properties");
        zip.putNextEntry(new ZipEntry("java.properties"));
        printMapAsProperties("", System.getProperties());
        zip.closeEntry();

        log.info("Writing environment variables");
        zip.putNextEntry(new ZipEntry("env.properties"));
        String[] keys = EnvironmentUtils.getEnvNames();
        Arrays.sort(keys);
        for (int k = 0; k < keys.length; k++)
        {
            println(keys[k] + "=" + EnvironmentUtils.getEnv(keys[k]));
        }
        zip.closeEntry();

        log.info("Writing product variables");
        zip.putNextEntry(new ZipEntry("product.properties"));
        println("product=" + Product.current.getProductName());
        println("build=" + Product.current.getProductBuild());
        println("version=" + Product.current.getProductVersion());
        println("build.date=" + Product.current.getProductBuildDate());
        println("build.date.ms=" + Product.current.getProductBuildDate().getTime());
        println("db.code.version=614");
        println("stage=" + Product.current.getProductStage());
        println("support.email=" + Product.current.getProductSupportEmail());
        println("support.phone=" + Product.current.getProductSupportPhone());
        println("sales.email=" + Product.current.getProductSalesEmail());
        println("sales.phone=" + Product.current.getProductSalesPhone());
        println("product.url=" + Product.current.getProductUrl());
        println("company.name.legal=" + Product.current.getCompanyLegalName());
        println("company.name=" + Product.current.getCompanyNormalName());
        println("company.url=" + Product.current.getCompanyUrl());
        println("gordo.build.current=" + Product.current.getGordoBuild());
        println("gordo.build.minimum=" + Product.current.getMinimumGordoBuild());
        println("javaclient.build.minimum=" + Product.current.getMinimumJavaClientBuild());
        zip.closeEntry();
    }

    /**
     * Writes engine.properties with the engine's text, the implementation class and connection
     * info keys prefixed with impl.info.; the database version is added only when the engine has a
     * data store. Progress goes straight from begin to done.
     */
    public void writeEngineInfo(Engine engine, IProgressMonitor progress) throws IOException
    {
        progress.beginTask("Writing engine data", 100);

        log.info("Writing engine data");
        zip.putNextEntry(new ZipEntry("engine.properties"));

        IEngineImplementation impl = engine.getImpl();
        IEngineImplementationDataStore implData = engine.getImplData();

        println("engine=" + engine);
        println("impl.class=" + impl.getClass().getName());
        printMapAsProperties("impl.info.", engine.getConnectionInfo());
        if (implData != null)
        {
            println("db.curr.version=" + implData.getStoredProcedures().queryDatabaseVersion());
        }
        zip.closeEntry();

        progress.done();
    }

    /**
     * Copies one large object into the entry data-<lobName>.lob, which visitDataPackage later
     * strips back to lobName. A name the store no longer holds is only logged as a warning, and no
     * entry is written.
     */
    public void writeLargeObject(Engine engine, String lobName, IProgressMonitor progress) throws IOException
    {
        log.info("Writing LOB data: " + lobName);

        if (engine.getLargeObjectStore().exists(lobName))
        {
            InputStream input = engine.getLargeObjectStore().load(lobName);

            try
            {
                OutputStream output = getEntryWriter("data-" + lobName + ".lob", true);

                try
                {
                    // The modifier gets the first chance to write the object; when it returns
                    // false, or there is no modifier, the raw bytes are copied into the open
                    // entry.
                    if (rowModifier == null || false == rowModifier.writeLargeObject(input, output))
                    {
                        IOUtilsWithProgress.copy(input, zip, progress);
                    }

                    progress.done();
                }
                finally
                {
                    // Closing the entry stream ends the entry and restores level 6 even when the
                    // copy fails.
                    IOUtils.closeQuietly(output);
                }
            }
            finally
            {
                IOUtils.closeQuietly(input);
            }
        }
        else
            log.warn("LOB data has been archived or deleted; not transferring: " + lobName);
    }

    /**
     * Writes one table as an XML 1.1 entry. nRows fills the nrows attribute and sizes the
     * progress, but the rows written are whatever the iterator yields. Each row goes to the
     * modifier first; then the first row decides the column names and types, and every row becomes
     * a row element with one attribute per map entry.
     */
    public void writeTableData(String tableName, int nRows, Iterator<Map<String, Object>> tableDataIter,
            IProgressMonitor progress) throws IOException
    {
        tableDataIter = new IteratorWithProgress(tableDataIter, nRows, "Dumping table", progress);

        log.info("Writing " + nRows + " rows from " + getPrettyTableName(tableName));

        zip.putNextEntry(new ZipEntry("tabledata." + tableName + ".xml"));

        XmlWriter xml = new XmlWriter(zip, XmlWriter.XmlVersion.VERSION_1_1);

        int rowCount = 0;

        xml.printDocumentStart();
        xml.printElementStart("table");
        xml.printAttribute("name", tableName);
        xml.printAttribute("nrows", nRows);

        while (tableDataIter.hasNext())
        {
            Map<String, Object> row = tableDataIter.next();

            if (rowModifier != null)
                rowModifier.updateRowData(tableName, row);

            // column descriptions are taken from the first row
            if (rowCount++ == 0)
            {
                // The table start tag is still open here, so ncols lands on the table element, and
                // it is written only when there is at least one row.
                xml.printAttribute("ncols", row.size());
                xml.printElementStart("columns");
                for (Map.Entry<String, Object> pair : row.entrySet())
                {
                    xml.printElementStart("column");
                    xml.printAttribute("name", pair.getKey());
                    // A null value in the first row makes its column type string, since
                    // fromExampleInstance treats null as STRING.
                    xml.printAttribute("type",
                            DatabaseDumpDataType.fromExampleInstance(pair.getValue()).getDumpName());
                    xml.printElementEnd();
                }
                xml.printElementEnd();

                xml.printElementStart("rows");
            }

            xml.printElementStart("row");

            for (Iterator iter = row.entrySet().iterator(); iter.hasNext();)
            {
                Map.Entry pair = (Map.Entry)iter.next();
                // Each value is formatted by its own type, so a Date becomes UTC text and null
                // becomes an empty attribute.
                xml.printAttribute(pair.getKey().toString(),
                        DatabaseDumpDataType.fromExampleInstance(pair.getValue()).getStringForXmlAttribute(
                                pair.getValue()));
            }

            xml.printElementEnd();    // </row>
        }

        // With no rows, neither columns nor rows was opened, so only table needs closing.
        if (rowCount > 0)
            xml.printElementEnd();    // </rows>

        xml.printElementEnd();    // </table>

        // Pushes any XML still held by the writer into the entry before closeEntry; the zip itself
        // stays open.
        xml.flush();

        zip.closeEntry();
    }

    /**
     * Counts matching rows with 50 of 1000 ticks, then dumps them with the other 950, naming the
     * table after the data class's full name. A null criteria map is replaced by an empty one, and
     * a count of zero writes no entry at all.
     */
    public void writeTableData(Engine engine, Class dataClass, Map criteria, IProgressMonitor progress)
            throws IOException
    {
        if (criteria == null)
        {
            criteria = new HashMap();
        }

        progress.beginTask("Loading table data", 1000);

        log.info("Loading number of rows from " + getPrettyTableName(dataClass.getName()));
        int numRows = engine.getObjectDataCount(dataClass, criteria);
        progress.worked(50);

        if (numRows == 0)
        {
            progress.done();
            return;
        }

        writeTableData(dataClass.getName(),
                numRows, engine.getObjectDataIterator(dataClass, criteria),
                new SubProgressMonitor(progress, 950));

        progress.done();
    }

    /**
     * The first object decides the table name (its raw data class) and the engine that iterates
     * the whole array; a null or empty array writes nothing.
     */
    public void writeTableData(IEngineObject[] objects, IProgressMonitor progress) throws IOException
    {
        if (objects == null || objects.length == 0)
            return;

        writeTableData(objects[0].getRawData().getClass().getName(),
                objects.length, objects[0].getEngine().getObjectDataIterator(objects), progress);
    }

    private void print(Object text) throws IOException
    {
        // Writes into whichever entry is open, using the platform default encoding.
        IOUtils.write(text.toString(), zip);
    }

    private void println(Object text) throws IOException
    {
        print(text);
        print("\n");
    }

    /**
     * Keys are sorted, so they must be mutually Comparable, as String keys are; each key k becomes
     * a line prefix+k=value.
     */
    private void printMapAsProperties(String prefix, Map map) throws IOException
    {
        Comparable[] keys = (Comparable[])map.keySet().toArray(new Comparable[0]);
        Arrays.sort(keys);
        for (int k = 0; k < keys.length; k++)
        {
            println(prefix + keys[k] + "=" + map.get(keys[k]));
        }
    }

    /**
     * Lower-cases the name and keeps what follows the last dot, e.g. com.example.ReviewData gives
     * reviewdata; a name whose last dot is at index 0 is kept whole.
     */
    private static String getPrettyTableName(String tableName)
    {
        tableName = tableName.toLowerCase();
        int lastDot = tableName.lastIndexOf('.');
        if (lastDot > 0)
        {
            tableName = tableName.substring(lastDot + 1);
        }
        return tableName;
    }

    /**
     * Column types of the dump format; the dump name is written in column elements and read back
     * by fromDumpName. Only DATE formats differently; every other value becomes its toString(), or
     * an empty string for null.
     */
    enum DatabaseDumpDataType
    {
        STRING("string"), CHAR("char"), INT("int"), DATE("date")
        {
            @Override
            public String getStringForXmlAttribute(Object obj)
            {
                if (!(obj instanceof Date))
                {
                    return super.getStringForXmlAttribute(obj);
                }
                Date d = (Date)obj;
                String s;
                // SimpleDateFormat is not thread-safe and this instance is shared by every caller,
                // hence the lock.
                synchronized (FORMAT_XML_DATE)
                {
                    s = FORMAT_XML_DATE.format(d);
                }
                return s;
            }
        };

        private final String dumpName;
        private static final SimpleDateFormat FORMAT_XML_DATE = createXmlDateFormat();

        public final String getDumpName()
        {
            return dumpName;
        }

        public String getStringForXmlAttribute(Object obj)
        {
            return ObjectUtils.toString(obj, "");
        }

        DatabaseDumpDataType(String dumpName)
        {
            this.dumpName = dumpName;
        }

        /**
         * Returns null for a null or unknown name.
         */
        static DatabaseDumpDataType fromDumpName(String dumpName)
        {
            for (DatabaseDumpDataType type : values())
            {
                if (type.getDumpName().equals(dumpName))
                {
                    return type;
                }
            }
            return null;
        }

        /**
         * Date is checked first; any Number, Long and Double included, maps to INT, and null or
         * any other object maps to STRING.
         */
        static DatabaseDumpDataType fromExampleInstance(Object exemplar)
        {
            if (exemplar instanceof Date)
                return DATE;
            if (exemplar instanceof Character)
                return CHAR;
            if (exemplar instanceof Number)
                return INT;
            return STRING;
        }

        /**
         * Formats in UTC with the zone appended, the same pattern as the first entry of
         * PARSABLE_DATE_PATTERNS.
         */
        private static final SimpleDateFormat createXmlDateFormat()
        {
            SimpleDateFormat format = new SimpleDateFormat
                    ("yyyy-MM-dd'T'HH:mm:ssz", Locale.US);
            format.setTimeZone(UtcDateUtils.UTC_TIMEZONE);
            return format;
        }
    }

    /**
     * Converts a row attribute back to its column's type. An empty string in a non-STRING column
     * gives null. CHAR keeps the first char. INT throws NumberFormatException on non-int text. DATE tries
     * PARSABLE_DATE_PATTERNS in order, then Date(String); if both fail, the exception propagates.
     */
    static Object getTypedObject(String value, DatabaseDumpDataType typeName)
    {
        // Empty text in a typed column is how the writer renders null, since
        // getStringForXmlAttribute turns null into an empty string; in a STRING column it stays an
        // empty string.
        if (value.length() == 0 && typeName != null && typeName != DatabaseDumpDataType.STRING)
        {
            return null;
        }
        switch (typeName)
        {
            case STRING:
                return value;
            case CHAR:
                return value.charAt(0);
            case DATE:
                try
                {
                    // The first pattern matches the output of FORMAT_XML_DATE.
                    return DateUtils.parseDate(value, PARSABLE_DATE_PATTERNS);
                }
                catch (ParseException e)
                {
                    log.warn("Cannot convert XML date attribute to Java Date: " + value + "; locale=" +
                            Locale.getDefault().getDisplayName(Locale.US), e);
                    try
                    {
                        return new Date(value);
                    }
                    catch (RuntimeException e2)
                    {
                        log.error("Cannot convert XML date attribute to Java Date when using default constructor: " +
                                value + "; locale=" +
                                Locale.getDefault().getDisplayName(Locale.US), e2);
                        throw e2;
                    }
                }
            case INT:
                // Integer.valueOf also throws NumberFormatException for text outside the int
                // range.
                return Integer.valueOf(value);
            default:
                return null;
        }
    }

    /**
     * Single output for the whole package; every entry is written through it, one at a time.
     */
    private final ZipOutputStream zip;

    private IExportDataModifier rowModifier = null;

    /**
     * updateRowData may change a row map in place before it is written; writeLargeObject returns
     * true when it has written the object to out itself.
     */
    public interface IExportDataModifier
    {
        void updateRowData(String tableName, Map<String, Object> row);

        boolean writeLargeObject(InputStream lob, OutputStream out) throws IOException;
    }

    public interface IDataExporter
    {
        void writeFiles(DataPackageWriter writer) throws IOException;
    }

    /**
     * Exports the files with the given extensions below a root directory, each to a zip entry
     * under the zip root path with its path relative to the root. A missing root exports nothing.
     */
    public abstract static class AbstractFileSystemExporter implements IDataExporter
    {
        protected abstract java.io.File getRootDirectory();

        protected abstract String getZipRootPath();

        protected abstract String[] getExtensions();

        protected abstract boolean isRecursive();

        public void writeFiles(DataPackageWriter writer) throws IOException
        {
            java.io.File root = getRootDirectory();
            if (root == null || !root.isDirectory())
            {
                return;
            }
            String zipRoot = getZipRootPath();
            String prefix = zipRoot == null || zipRoot.length() == 0 ? "" : zipRoot + "/";
            // Files are matched by extension through FileUtils.listFiles, descending into
            // subdirectories only when isRecursive() is true.
            for (java.io.File file : org.apache.commons.io.FileUtils.listFiles(root, getExtensions(), isRecursive()))
            {
                // The relative URI path keeps subfolders with forward slashes, e.g. root /data,
                // file /data/logs/a.txt and zip root files give files/logs/a.txt.
                OutputStream out = writer.getEntryWriter(prefix + root.toURI().relativize(file.toURI()).getPath(), true);
                try
                {
                    org.apache.commons.io.FileUtils.copyFile(file, out);
                }
                finally
                {
                    // Closing ends the entry and resets the level before the next file starts a
                    // new entry.
                    out.close();
                }
            }
        }
    }

    static final Log log = LogFactory.getLog(DataPackageWriter.class);

    /**
     * Tried in order by getTypedObject; the third matches the text of Date.toString().
     */
    private static final String[] PARSABLE_DATE_PATTERNS = {
            "yyyy-MM-dd'T'HH:mm:ssz", "yyyy-MM-dd'T'HH:mm:ss", "EEE MMM dd HH:mm:ss z yyyy",
            "EEE, d MMM yyyy HH:mm:ss Z" };

    /**
     * Writes every data class's table by letting Engine.visitAllDataClasses call back into a
     * subclass, which picks writeTable or writeMetaDataValue per class. Each such call takes 1000
     * ticks of a task sized 1000 per data class. IOExceptions are stored because writeTable does
     * not declare them; write rethrows the last one after all classes are visited, so later tables
     * are still attempted after a failure.
     */
    public abstract static class TableWriterVisitor implements IEngineDataClassVisitor
    {
        public TableWriterVisitor(DataPackageWriter writer, Engine engine, IProgressMonitor progress)
        {
            this.writer = writer;
            this.engine = engine;
            this.progress = progress;
        }

        public void write() throws IOException
        {
            progress.beginTask("Writing table data", 1000 * Engine.getAllDataClasses().length);
            Engine.visitAllDataClasses(this);
            progress.done();

            if (ioe != null)
                throw ioe;
        }

        protected void writeTable(Class dataClass, Map criteria)
        {
            try
            {
                writer.writeTableData(engine,
                        dataClass, criteria, new SubProgressMonitor(progress, 1000));
            }
            catch (IOException e)
            {
                ioe = e;
            }
        }

        protected void writeTable(IEngineObject[] objects)
        {
            try
            {
                writer.writeTableData(objects, new SubProgressMonitor(progress, 1000));
            }
            catch (IOException e)
            {
                ioe = e;
            }
        }

        protected <D extends MetaDataValueDataBase<D, T>, T>
        void writeMetaDataValue(Class<D> clazz, Integer[] metaDataTargetIds)
        {
            // With no field ids, only the target ids select values.
            writeMetaDataValue(clazz, metaDataTargetIds, ArrayUtils.EMPTY_INTEGER_OBJECT_ARRAY);
        }

        /**
         * Collects values whose targetId is in the first array and values whose fieldId is in the
         * second, one query per id, and writes them all as one table; when nothing matches, no
         * entry is written.
         */
        protected <D extends MetaDataValueDataBase<D, T>, T>
        void writeMetaDataValue(Class<D> clazz, Integer[] metaDataTargetIds, Integer[] metaDataFieldIds)
        {
            ArrayList<MetaDataValue> set = new ArrayList<MetaDataValue>();
            for (Integer targetId : metaDataTargetIds)
            {
                Map<?, ?> criteria = Collections.singletonMap("targetId", targetId);
                List<MetaDataValue<D, T>> values = engine.queryObjectsSimple(clazz, criteria, 1000);
                set.addAll(values);
            }
            for (Integer fieldId : metaDataFieldIds)
            {
                Map<?, ?> criteria = Collections.singletonMap("fieldId", fieldId);
                List<MetaDataValue<D, T>> values = engine.queryObjectsSimple(clazz, criteria, 1000);
                set.addAll(values);
            }
            writeTable(set.toArray(new MetaDataValue[set.size()]));
        }

        protected final DataPackageWriter writer;
        protected final Engine engine;
        private final IProgressMonitor progress;
        private IOException ioe;
    }
}
