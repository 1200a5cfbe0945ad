/*
 * Holds a Perforce spec form as an insertion-ordered map of field names to text values, and writes
 * it back in the same "Name: value" form. Every reading constructor funnels into loadFromStream,
 * which folds indented continuation lines into multi-line values. writeToStream serializes the map
 * and is shared by writeToFile and getSpec. loadFromStream adds to or overwrites existing entries
 * without clearing the map, and nothing here is synchronized.
 */
package com.welvitro.scm.impl.perforce;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.io.SimpleLineReader;
import com.welvitro.streams.ITypedInputStream;
import com.welvitro.streams.IteratorTypedInputStream;
import com.welvitro.util.Strings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Represents a Perforce specification object.
 */
public final class PerforceSpec {
  public PerforceSpec() {
  }

  public PerforceSpec(String data) {
    try {
      loadFromStream(new SimpleLineReader(new StringReader(data), false, true));
    } catch (IOException e) {
      // Never happens
    }
  }

  public PerforceSpec(ITypedInputStream<String> reader)
      throws IOException {
    loadFromStream(reader);
  }

  /**
   * The file is decoded as UTF-8, and the reader is closed even when parsing throws.
   */
  public PerforceSpec(File file)
      throws IOException {
    final ITypedInputStream<String> reader = new SimpleLineReader(new InputStreamReader(
        new FileInputStream(file), StandardCharsets.UTF_8), false, true);
    try {
      loadFromStream(reader);
    } finally {
      reader.close();
    }
  }

  /**
   * Only type 1 chunks become spec lines. When throwOnError is set, the first type 2 chunk aborts
   * with its data as the message. All other chunks, including type 2 when not throwing, are
   * skipped, and an IOException from parsing is rewrapped as ScmCommunicationException.
   */
  public PerforceSpec(List<CommandChunk> chunks, boolean throwOnError)
      throws ScmCommunicationException {
    final ArrayList<String> lines = new ArrayList<>(chunks.size());
    for (CommandChunk chunk : chunks) {
      if (chunk.getType() != 1) {
        if (throwOnError && chunk.getType() == 2)
          throw new ScmCommunicationException(chunk.getData());
        continue;
      }
      lines.add(chunk.getData());
    }
    try {
      loadFromStream(new IteratorTypedInputStream<>(lines));
    } catch (IOException e) {
      throw new ScmCommunicationException(e);
    }
  }

  /**
   * A field starts on a line with a colon, and the text after the colon is its first value part.
   * Following lines that start with whitespace are appended to it with newlines. The finished
   * value is stored only when the next field starts or the input ends.
   */
  public void loadFromStream(ITypedInputStream<String> reader)
      throws IOException {
    String previous = null;
    StringBuilder accum = new StringBuilder(300);
    String chunk;
    while ((chunk = reader.read()) != null) {
      // Empty lines and lines starting with '#' are dropped.
      if (chunk.length() == 0 || chunk.charAt(0) == '#')
        continue;
      // Continuation lines count only after a field has started. Only one leading character is
      // removed, so deeper indentation is kept. No newline is added while the value is still
      // empty, so "Description:" followed by "\tfirst" and "\tsecond" gives "first\nsecond".
      if (previous != null && Character.isWhitespace(chunk.charAt(0))) {
        chunk = chunk.substring(1);       // Skip initial whitespace
        if (accum.length() > 0)
          accum.append('\n');
        accum.append(chunk);
        continue;
      }
      // A colon at position 0 or no colon at all means the line is ignored. This also applies to
      // indented lines that appear before any field.
      int colonPos = chunk.indexOf(':');
      if (colonPos > 0) {
        // The pending field is flushed before the new one starts. If the new name is blank,
        // nothing becomes pending, so its indented lines are then treated as headers.
        if (previous != null) {
          setProperty(previous, accum.toString());
          previous = null;
          accum = new StringBuilder(300);
        }
        String name = chunk.substring(0, colonPos).trim();
        String value = chunk.substring(colonPos + 1).trim();
        if (name.length() > 0) {
          accum.append(value);
          previous = name;
        }
      }
    }
    // Flushes the last field, which no following header line would otherwise store.
    if (previous != null)
      setProperty(previous, accum.toString());
  }

  /**
   * A single-line value is written as "Name: value". A multi-line value is written as "Name:"
   * followed by one tab-indented line per value line. Each entry ends with a blank line and uses
   * the platform line separator. The single tab matches the one leading character that
   * loadFromStream strips, so "a\nb" reads back unchanged.
   */
  public void writeToStream(Writer writer)
      throws IOException {
    for (Map.Entry<String, String> pair : properties.entrySet()) {
      final String key = pair.getKey();
      final String[] value = Strings.breakIntoLines(pair.getValue());
      writer.write(key);
      writer.write(':');
      if (value.length > 1) {
        writer.write(SystemUtils.LINE_SEPARATOR);
        for (int i = 0; i < value.length; i++) {
          writer.write('\t');
          writer.write(value[i]);
          writer.write(SystemUtils.LINE_SEPARATOR);
        }
      } else {
        writer.write(' ');
        if (value.length > 0)
          writer.write(value[0]);
        writer.write(SystemUtils.LINE_SEPARATOR);
      }
      writer.write(SystemUtils.LINE_SEPARATOR);
    }
  }

  public void writeToFile(File file)
      throws IOException {
    final Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8);
    try {
      writeToStream(writer);
    } finally {
      writer.close();
    }
  }

  public String getSpec() {
    try {
      final StringWriter writer = new StringWriter();
      writeToStream(writer);
      return writer.toString();
    } catch (IOException e) {
      return e.getMessage(); // Never happens
    }
  }

  /**
   * The default is returned both when the name is absent and when its stored value is null.
   */
  public String getProperty(String name, String defaultValue) {
    return StringUtils.defaultString(properties.get(name), defaultValue);
  }

  public String getProperty(String name) {
    return getProperty(name, null);
  }

  /**
   * Replacing an existing name keeps its original position in the map, so written output keeps the
   * order in which fields were first read.
   */
  public void setProperty(String name, String value) {
    if (log.isDebugEnabled())
      log.debug("set \"" + StringEscapeUtils.escapeJava(name) + "\" to \"" + StringEscapeUtils.escapeJava(value) + "\"");
    properties.put(name, value);
  }

  /**
   * Splits the stored value into its lines, as produced by loadFromStream for indented
   * continuation lines.
   */
  public List<String> getPropertyMulti(String name) {
    return Arrays.asList(Strings.breakIntoLines(getProperty(name)));
  }

  @SuppressWarnings("unused")
  public List<String> getPropertyMultiSingleLine(String name) {
    // Splits on whitespace, so the value "a b  c" gives [a, b, c].
    return Arrays.asList(StringUtils.split(getProperty(name)));
  }

  private LinkedHashMap<String, String> properties = new LinkedHashMap<>();

  private static final Log log = LogFactory.getLog(PerforceSpec.class);
}
