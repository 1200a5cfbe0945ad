/*
 * Runs 'accurev stat' in one of two modes and parses its XML into AccuRevElementInfo objects. The
 * path constructors fill depotFiles, so getCommand emits -fafx with optional -p, -R and -v flags
 * followed by the paths. The stream constructor leaves depotFiles null and emits -ffx -s <stream>
 * -a, plus -d when only modified elements are wanted. processXml reads each "element" tag, and the
 * mode decides whether the location attribute is kept as it is or mapped by the client from a
 * local file to a depot path. A workspace must be configured.
 */
package com.welvitro.scm.impl.accurev;

import com.google.common.collect.Lists;
import com.welvitro.cmdline.ScmCommunicationException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.lang.StringUtils;

public class AccuRevCommandStat extends AccuRevXmlBasedCommand<List<AccuRevElementInfo>> {

    /**
     * Path mode over several paths: recursive adds -R and onlyModified adds -p.
     */
    public AccuRevCommandStat(AccuRevClientConfiguration client, String[] depotFiles, boolean recursive, boolean onlyModified) throws ScmCommunicationException {
        super(client);
        this.depotFiles = depotFiles;
        this.streamId = null;
        this.recursive = recursive;
        this.onlyModified = onlyModified;
        this.versionSpec = null;
    }

    /**
     * Stream mode: depotFiles stays null, which selects the -s branch in getCommand and keeps
     * locations unmapped in processXml.
     */
    public AccuRevCommandStat(AccuRevClientConfiguration client, String streamId, boolean onlyModified) throws ScmCommunicationException {
        super(client);
        this.depotFiles = null;
        this.streamId = streamId;
        this.recursive = false;
        this.onlyModified = onlyModified;
        this.versionSpec = null;
    }

    /**
     * A single path at one revision. A blank revision adds no -v, so this then behaves like a
     * plain non-recursive stat of that path.
     */
    public AccuRevCommandStat(AccuRevClientConfiguration client, String path, String revision) throws ScmCommunicationException {
        super(client);
        this.depotFiles = new String[]{ path };
        streamId = null;
        recursive = false;
        onlyModified = false;
        versionSpec = revision;
    }

    public List<AccuRevElementInfo> result() throws ScmCommunicationException {
        return elements;
    }

    /**
     * accurev stat command supports workspace only
     */
    protected ConfigRequirement getConfigRequirement() {
        return ConfigRequirement.WorkspaceOnly;
    }

    public List<String> getCommand() {
        List<String> args = Lists.newArrayList(getExe());
        args.add("stat");

        // depotFiles is checked first. If it is null and the stream constructor was given a null
        // id, neither branch applies and getCommand throws IllegalStateException.
        if (depotFiles != null) {
            args.add("-fafx");
            if (onlyModified) {
                args.add("-p");
            }

            if (recursive) {
                args.add("-R");
            }

            if (StringUtils.isNotBlank(this.versionSpec)) {
                args.add("-v");
                args.add(this.versionSpec);
            }

            // Paths go last, after all options.
            args.addAll(Arrays.asList(depotFiles));
        } else if (streamId != null) {
            args.add("-ffx");
            args.add("-s");
            args.add(streamId);
            args.add("-a");
            if (onlyModified) {
                args.add("-d");
            }
        } else {
            throw new IllegalStateException("accurev stat command doesn't support this combination of input values");
        }

        return args;
    }

    @Override
    protected void processXml(XMLStreamReader reader) throws IOException, XMLStreamException {
        while (reader.hasNext()) {
            int elType = reader.next();

            // <element area="" defcomp="" dir="yes" eloc="@/ROOT" href="" id="1356939" issued="yes" location="i1_wrk" Real="5262/2" status="member"/>
            // <element area="" defcomp="" dir="no" eloc="@/ROOT/unknown file" href="" id="1356942" location="i1_wrk/unknown file" mod_time="1259073639" status="defunct"/>

            if (elType == XMLStreamReader.START_ELEMENT && "element".equals(reader.getLocalName())) {
                AccuRevElementInfo element = new AccuRevElementInfo();
                element.setDirectory(reader.getAttributeValue(null, "dir"));
                element.setElementId(reader.getAttributeValue(null, "id"));
                element.setVirtualVersion(reader.getAttributeValue(null, "Virtual"));
                element.setRealVersion(reader.getAttributeValue(null, "Real"));
                element.setStatus(reader.getAttributeValue(null, "status"));
                // In stream mode the location is used directly as the depot path. In path mode it
                // is a local path that the client translates to a depot path.
                if (depotFiles == null) {
                    element.setDepotPath(reader.getAttributeValue(null, "location"));
                } else {
                    element.setDepotPath(getClient().getDepotPathFromLocalFile(reader.getAttributeValue(null, "location")));
                }

                // A status text containing "(no such elem)" parses to NOT_EXIST, and the element
                // is skipped. A missing status leaves the default UNKNOWN, and the element is
                // kept.
                if (element.getStatus() != AccuRevStatus.NOT_EXIST) {
                    this.elements.add(element);
                }
            }
        }
    }

    private final String[] depotFiles;
    private final String streamId;
    private final boolean recursive;
    private final boolean onlyModified;
    private final String versionSpec;
    private final ArrayList<AccuRevElementInfo> elements = new ArrayList<AccuRevElementInfo>();
}
