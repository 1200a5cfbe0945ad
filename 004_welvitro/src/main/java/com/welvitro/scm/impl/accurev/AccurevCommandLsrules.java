/*
 * Asks AccuRev for the include/exclude rules of a stream as of a transaction, as XML, and keeps
 * the rule kind of the entry whose location equals the depot path. The runner calls getCommand and
 * then feeds stdout through processXml; result() gives the rule afterwards. Before the run, or
 * when no entry matches, the result is NONE.
 */
package com.welvitro.scm.impl.accurev;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.impl.accurev.AccuRevElementInfo.AccuRevCompRule;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * "accurev lsrules -fx" for a stream as of a transaction; the result is the include/exclude rule
 * that applies to one depot path (NONE when no rule names it).
 */
public class AccurevCommandLsrules extends AccuRevXmlBasedCommand<AccuRevCompRule> {

    private final String depotPath;
    private final String streamName;
    private final int transactionId;
    /**
     * Starts as NONE, so a run whose output never names the path still yields a rule.
     */
    private AccuRevCompRule rule = AccuRevCompRule.NONE;

    public AccurevCommandLsrules(AccuRevClientConfiguration client, String depotPath, String streamName, int transactionId)
        throws ScmCommunicationException {
        super(client);
        this.depotPath = depotPath;
        this.streamName = streamName;
        this.transactionId = transactionId;
    }

    @Override
    protected ConfigRequirement getConfigRequirement() {
        return ConfigRequirement.DepotOrWorkspace;
    }

    @Override
    public List<String> getCommand() {
        return Arrays.asList(getExe(), "lsrules", "-s", streamName, "-t", Integer.toString(transactionId), "-fx");
    }

    @Override
    protected void processXml(XMLStreamReader reader) throws IOException, XMLStreamException {
        while (reader.hasNext()) {
            if (reader.next() == XMLStreamReader.START_ELEMENT && "element".equals(reader.getLocalName())) {
                String location = reader.getAttributeValue(null, "location");
                // Each matching entry overwrites the rule. When the path is listed more than once,
                // the last entry in the output wins, and a null location never matches.
                if (location != null && location.equals(depotPath)) {
                    rule = AccuRevCompRule.fromRule(reader.getAttributeValue(null, "kind"));
                }
            }
        }
    }

    @Override
    public AccuRevCompRule result() throws ScmCommunicationException {
        return rule;
    }
}
