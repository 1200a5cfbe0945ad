/*
 * Runs 'accurev show -fx wspaces' and turns each XML "Element" start tag in its output into an
 * AccuRevWorkspace. The workspaces are kept in document order in a list that result() returns. The
 * base XML command drives the reader and calls processXml, and no depot or workspace needs to be
 * configured first. Parsing only appends to the list, so result() reflects whatever processXml has
 * added so far.
 */
package com.welvitro.scm.impl.accurev;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.ScmUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Implementation of AccuRev 'show wspaces' command
 */
public class AccuRevCommandShowWspaces extends AccuRevXmlBasedCommand<List<AccuRevWorkspace>> {

    public AccuRevCommandShowWspaces(AccuRevClientConfiguration client) throws ScmCommunicationException {
        super(client);
    }

    public List<AccuRevWorkspace> result() throws ScmCommunicationException {
        return workspaces;
    }

    /**
     * accurev show wspaces command needs neither depot nor workspace
     */
    protected ConfigRequirement getConfigRequirement() {
        return ConfigRequirement.None;
    }

    public List<String> getCommand() {
        return Arrays.asList(getExe(), "show", "-fx", "wspaces");
    }

    /**
     * Scans every event to the end of the stream and ignores everything except start tags whose
     * local name is exactly "Element"; nesting depth is not checked.
     */
    protected void processXml(XMLStreamReader reader) throws IOException, XMLStreamException {
        while (reader.hasNext()) {
            int elType = reader.next();

            // <Element brokerNamed="SOMESVR" depot="B" hasHost="yes" Host="host.example" location="/var/accurev/storage/SOMESVR_B/SOMESVR_B_WS1" Name="WS1" Storage="/var/accurev/storage/SOMESVR_B/SOMESVR_B_WS1"/>

            if (elType == XMLStreamReader.START_ELEMENT && ACCUREV_ELEMENT_NAME.equals(reader.getLocalName())) {
                AccuRevWorkspace workspace = new AccuRevWorkspace();
                // Attribute names are case-sensitive: "depot" is lowercase while "Name", "Storage"
                // and "Host" are capitalized, as in the sample line above. An absent attribute
                // leaves that field null.
                workspace.depot = reader.getAttributeValue(null, "depot");
                workspace.name = reader.getAttributeValue(null, "Name");
                workspace.localCheckoutDir = reader.getAttributeValue(null, "Storage");
                workspace.localHostName = reader.getAttributeValue(null, "Host");

                workspaces.add(workspace);
                ScmUtils.getLog().debug("Parsed workspace: " + workspace);
            }
        }
    }


    private final static String ACCUREV_ELEMENT_NAME = "Element";
    /**
     * The capacity of 30 only presizes the list, which grows past it as needed.
     */
    private ArrayList<AccuRevWorkspace> workspaces = new ArrayList<AccuRevWorkspace>(30);
}
