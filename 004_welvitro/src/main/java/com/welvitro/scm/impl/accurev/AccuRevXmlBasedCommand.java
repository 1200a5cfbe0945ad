/*
 * Base for AccuRev commands whose standard output is an XML document. The stdout handler opens a
 * StAX reader on the byte stream as UTF-8 and hands it to the subclass's processXml, which pulls
 * the whole document.
 */
package com.welvitro.scm.impl.accurev;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.cmd.impl.IScmStreamCmd;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * An AccuRev command run with "-fx", whose XML output is read by {@link #processXml}.
 */
public abstract class AccuRevXmlBasedCommand<R> extends AccuRevCommand<R> implements IScmStreamCmd<R> {

  public AccuRevXmlBasedCommand(AccuRevClientConfiguration client) throws ScmCommunicationException {
    super(client);
  }

  /**
   * Reads the whole XML document.
   */
  protected abstract void processXml(XMLStreamReader reader) throws IOException, XMLStreamException;

  @Override
  public void handleStdOut(InputStream stdout) throws IOException, ScmCommunicationException {
    XMLStreamReader reader = null;
    try {
      reader = XMLInputFactory.newInstance().createXMLStreamReader(stdout, "UTF-8");
      processXml(reader);
    } catch (XMLStreamException e) {
      // Malformed XML is reported as a communication error that names the command line, and the
      // runner passes it to the caller unchanged.
      throw new ScmCommunicationException("Error reading output of " + getCommand() + ": " + e.getMessage(), e);
    } finally {
      // The reader is closed even when parsing fails. An error while closing is ignored because
      // the output has already been consumed.
      if (reader != null) {
        try {
          reader.close();
        } catch (XMLStreamException e) {
          // nothing left to read
        }
      }
    }
  }
}
