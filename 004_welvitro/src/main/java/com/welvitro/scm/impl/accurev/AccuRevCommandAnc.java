/*
 * Runs accurev anc for one element version and parses its XML output into the ancestor version's
 * info. The command line holds the optional depot, the element's version number, XML output, the
 * algorithm's extra arguments, and either the element's file name or its depot path. While
 * parsing, an element entry whose stream and version are both nonzero becomes the result, and a
 * later one replaces an earlier one. An error message that mentions "File not found" is kept and
 * thrown as AccuRevAncFileNotFoundException at exit, before the exit code is checked.
 */
package com.welvitro.scm.impl.accurev;

import com.google.common.collect.Lists;
import com.welvitro.cmdline.ScmCommunicationException;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AccuRevCommandAnc extends AccuRevXmlBasedCommand<AccuRevElementInfo> {
  private static final Log LOG = LogFactory.getLog(AccuRevCommandAnc.class);

  private final AccuRevVersion version;
  private final AncAlgorithm algorithm;
  private final AccuRevVersionNumber versionNumber;
  private final boolean useElementFileName;
  private AccuRevElementInfo previousVersion;

  /**
   * @deprecated use the constructor that contains an useElementFileName param
   */
  @Deprecated
  public AccuRevCommandAnc(AccuRevClientConfiguration client, AccuRevVersion version, AncAlgorithm algorithm)
      throws ScmCommunicationException {
    this(client, version, algorithm, false);
  }

  /**
   * Gets the ancestor version for a particular element
   *
   * @param client             the AccuRev client to use to collect the data
   * @param version            the version we are requesting the ancestor for
   * @param algorithm          the algorithm to use to collect the data
   * @param useElementFileName if true, the element file name is passed instead of the full element path
   * @throws ScmCommunicationException from super constructor
   */
  public AccuRevCommandAnc(AccuRevClientConfiguration client, AccuRevVersion version, AncAlgorithm algorithm, boolean useElementFileName)
      throws ScmCommunicationException {
    super(client);
    this.version = version;
    this.algorithm = algorithm;
    // Fails fast with IllegalArgumentException when the element has no version number at all,
    // because getCommand needs it for -v.
    this.versionNumber = version.getElement().getEitherVersion();
    if (versionNumber == null)
      throw new IllegalArgumentException("no version number for accurev version: " + version);
    this.useElementFileName = useElementFileName;
  }

  @Override
  public File getWorkingDirectory() {
    // With no depot, the command runs in the workspace top directory. With a depot, it runs from
    // the JVM temp directory instead.
    if (StringUtils.isEmpty(getDepotName())) {
      return super.getWorkingDirectory();
    } else {
      // we're working on depot level, so a temp dir is used as cwd
      return SystemUtils.getJavaIoTmpDir();
    }
  }

  @Override
  public AccuRevElementInfo result() throws ScmCommunicationException {
    // Stays null when the output had no element entry with a nonzero stream and version.
    return previousVersion;
  }

  @Override
  protected ConfigRequirement getConfigRequirement() {
    // Either a depot or a workspace must be configured, or the superclass constructor throws.
    return ConfigRequirement.DepotOrWorkspace;
  }

  @Override
  public List<String> getCommand() {
    List<String> args = Lists.newArrayList(getExe());
    args.add("anc");

    if (StringUtils.isNotEmpty(getDepotName())) {
      args.add("-p");
      args.add(getDepotName());
    }
    args.add("-v");
    args.add(versionNumber.toString());
    args.add("-fx");
    // The algorithm's extra arguments go after -fx and before the element argument, which always
    // comes last.
    args.addAll(algorithm.getAdditionalArgs());
    if (useElementFileName) {
      args.add(AccuRevUtils.getElementFileNameFromDepotPath(version.getElement().getDepotPath()));
    } else {
      args.add(AccuRevUtils.getDepotPathForCommandLineArgument(version.getElement().getDepotPath()));
    }
    return args;
  }

  /**
   * Set during processXml and read in handleExit, so it links the output parsing to the exit
   * handling.
   */
  private String fileNotFoundMessage = null;

  @Override
  protected void processXml(XMLStreamReader reader) throws IOException, XMLStreamException {
    int elType;
    while (reader.hasNext()) {
      elType = reader.next();
      if (elType == XMLStreamReader.START_ELEMENT && "element".equals(reader.getLocalName())) {
        String streamId = reader.getAttributeValue(null, "stream");
        String versionId = reader.getAttributeValue(null, "version");
        // Combines the two attributes as stream/version; for example, stream "5" and version "12"
        // give "5/12". This value is used as both the real and the virtual version.
        String versionString = streamId + "/" + versionId;
        // A "0" in either part means no ancestor. The entry is then ignored and previousVersion
        // keeps its earlier value, or stays null.
        if (!"0".equals(streamId) && !"0".equals(versionId)) {
          previousVersion = new AccuRevElementInfo();
          // If the location attribute is missing or empty, the requested version's depot path is
          // used.
          previousVersion.setDepotPath(StringUtils.defaultIfEmpty(reader.getAttributeValue(null, "location"), version.getDepotPath()));
          previousVersion.setRealVersion(versionString);
          previousVersion.setVirtualVersion(versionString);
          previousVersion.setElementId(version.getElement().getElementId());
          previousVersion.setDirectory(version.getElement().isDirectory());
        }
      } else if (elType == XMLStreamReader.START_ELEMENT
          && "message".equals(reader.getLocalName())
          && "true".equals(reader.getAttributeValue(null, "error"))) {

        // Collects every consecutive text-like event until the first event of another kind, so
        // text split across several chunks is joined.
        int nextType = reader.next();
        StringBuilder text = new StringBuilder();
        while (nextType == XMLStreamReader.CHARACTERS || nextType == XMLStreamReader.SPACE
            || nextType == XMLStreamReader.CDATA || nextType == XMLStreamReader.ENTITY_REFERENCE) {
          text.append(reader.getText());
          nextType = reader.next();
        }
        LOG.debug("text inside message element: " + text);
        // Only messages containing "File not found" are kept, and a later one replaces an earlier
        // one. Other error messages are only logged at debug level.
        if (text.toString().contains("File not found")) {
          fileNotFoundMessage = text.toString();
        }
      }
    }
  }

  @Override
  public void handleExit(int exitCode) throws ScmCommunicationException {
    // Checked before the exit code, so this more specific exception wins over the generic
    // nonzero-exit failure.
    if (fileNotFoundMessage != null) {
      throw new AccuRevAncFileNotFoundException(fileNotFoundMessage);
    }
    super.handleExit(exitCode);
  }

  /**
   * Thrown when the anc output reports that the file was not found.
   */
  static class AccuRevAncFileNotFoundException extends ScmCommunicationException {
    public AccuRevAncFileNotFoundException(String message) {
      super(message);
    }
  }

}
