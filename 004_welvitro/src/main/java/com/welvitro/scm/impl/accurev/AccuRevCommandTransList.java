/*
 * Runs 'accurev translist -fx', optionally limited to one stream, and collects the id of each
 * "transaction" element in the XML output as an Integer, in document order. Ids that fail to parse
 * or are not positive are logged as warnings and left out, so result() holds only positive ids. No
 * depot or workspace configuration is required.
 */
package com.welvitro.scm.impl.accurev;

import com.google.common.collect.Lists;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.ScmUtils;
import com.welvitro.util.NumberUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.lang.StringUtils;

public class AccuRevCommandTransList extends AccuRevXmlBasedCommand<List<Integer>> {

    public AccuRevCommandTransList(AccuRevClientConfiguration client, String streamName) throws ScmCommunicationException {
        super(client);
        this.streamName = streamName;
    }

    public List<Integer> result() throws ScmCommunicationException {
        return this.transactions;
    }

    /**
     * accurev translist command supports servers and depots as well as workspaces
     */
    protected ConfigRequirement getConfigRequirement() {
        return ConfigRequirement.None;
    }

    public List<String> getCommand() {
        List<String> args = Lists.newArrayList(getExe());
        args.add("translist");

        args.add("-fx"); // say we want xml

        // A null, empty or whitespace-only stream name omits -s, so the listing is not narrowed to
        // one stream.
        if (StringUtils.isNotBlank(this.streamName)) {
            args.add("-s");
            args.add(this.streamName);
        }

        return args;
    }

    @Override
    protected void processXml(XMLStreamReader reader) throws IOException, XMLStreamException {
        while (reader.hasNext()) {
            int elType = reader.next();

            //<transaction id="1848097" type="keep" time="1364479308" User="someuser" Host="host_name" Stream="P" Time="1364479308" versions="14259/2"/>

            if (elType == XMLStreamReader.START_ELEMENT && "transaction".equals(reader.getLocalName())) {
                // -1 is the fallback handed to parseInteger, and it lands in the warning branch
                // just like zero or a negative id. For example, id="1848097" is kept and id="0" is
                // only logged.
                int tId = NumberUtils.parseInteger(reader.getAttributeValue(null, "id"), -1);
                if (tId > 0) {
                    transactions.add(tId);
                } else {
                    ScmUtils.getLog().warn("Unexpected transaction ID: " + reader.getAttributeValue(null, "id"));
                }
            }
        }
    }

    private final String streamName;
    private final ArrayList<Integer> transactions = new ArrayList<Integer>();
}
