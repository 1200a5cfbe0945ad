/*
 * Runs accurev hist with XML output and builds a list of transactions, each holding the element
 * versions it touched. Setters called before getCommand choose the filters. The stream, user and
 * element id filters go on the command line, while the real-version filter is applied during
 * parsing. processXml collects a transaction's versions by position, pairs defcomp comp_rule
 * entries with them in the same order, and at the end of each transaction drops it if no version
 * was kept. Parsing stops at the first streams element.
 */
package com.welvitro.scm.impl.accurev;

import com.google.common.collect.Lists;
import com.welvitro.cmdline.ScmCommunicationException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AccuRevCommandHist extends AccuRevXmlBasedCommand<List<AccuRevTransactionInfo>> {
  private static final Log LOG = LogFactory.getLog(AccuRevCommandHist.class);

  /**
   * Upper bound for the count suffix in the -t argument; values at or above it are not passed
   * directly.
   */
  final static int MAX_NUM_RESULTS = 10000;

  private Boolean nonVirtualTransactionFilter;
  private String streamFilter;
  private String userFilter;
  /**
   * Zero, the default, means no element filter, and the command uses -a instead.
   */
  private int elementIdFilter;
  private String elementRealVersionFilter;

  /**
   * The hist command must run within a depot, or from a workspace.
   *
   * @param client     the client to use to run the command
   * @param earliest   the lower end of the query (typically "first" or a transaction id: "transaction 12345", or a date)
   * @param latest     the upper end of the query (typically "now" or a transaction id: "transaction 12346", or a date)
   * @param maxResults the maximum number of results to request
   * @throws ScmCommunicationException if neither a depot nor a workspace is configured
   */
  public AccuRevCommandHist(AccuRevClientConfiguration client, AccuRevTimeSpec earliest,
                            AccuRevTimeSpec latest, int maxResults) throws ScmCommunicationException {
    super(client);
    this.earliest = earliest;
    this.latest = latest;
    this.maxResults = maxResults;
  }

  public void setElementIdFilter(int eid) {
    this.elementIdFilter = eid;
  }

  public void setIncludeStatus(boolean includeStatus) {
    this.includeStatus = includeStatus;
  }

  /**
   * @param realVersion only versions with this real version are kept in the result
   */
  public void setElementRealVersionFilter(AccuRevVersionNumber realVersion) {
    // Stored as a string so it can be compared directly with each version's "real" attribute.
    this.elementRealVersionFilter = realVersion == null ? null : realVersion.toString();
  }

  public void setStreamFilter(String streamFilter) {
    this.streamFilter = streamFilter;
  }

  public void setUserFilter(String userFilter) {
    this.userFilter = userFilter;
  }

  public void setNonVirtualTransactionFilter(boolean nonVirtualTransactionFilter) {
    this.nonVirtualTransactionFilter = nonVirtualTransactionFilter;
  }

  @Override
  public List<AccuRevTransactionInfo> result() throws ScmCommunicationException {
    return transactions;
  }

  @Override
  protected ConfigRequirement getConfigRequirement() {
    return ConfigRequirement.DepotOrWorkspace;
  }

  @Override
  public List<String> getCommand() {
    List<String> args = Lists.newArrayList(getExe());

    args.add("hist");
    // includeStatus defaults to true, so -fvsx is used unless it is turned off.
    if (includeStatus) {
      args.add("-fvsx");
    } else {
      args.add("-fvx");
    }

    if (StringUtils.isNotEmpty(getDepotName())) {
      args.add("-p");
      args.add(getDepotName());
    }

    if (StringUtils.isNotEmpty(streamFilter)) {
      args.add("-s");
      args.add(streamFilter);
    }

    if (StringUtils.isNotEmpty(userFilter)) {
      args.add("-u");
      args.add(userFilter);
    }

    if (elementIdFilter > 0) {
      args.add("-e");
      args.add(String.valueOf(elementIdFilter));
    } else {
      args.add("-a");
    }

    // With both ends, the range is latest-earliest, plus ".N" when maxResults is between 1 and
    // 9999; for example, 50 gives ".50", while 0 or 10000 give no count.
    if (earliest != null && latest != null) {
      String count;
      if (maxResults > 0 && maxResults < MAX_NUM_RESULTS) {
        count = "." + maxResults;
      } else {
        count = "";
      }

      args.add("-t");
      args.add(latest + "-" + earliest + count);
    } else if (latest != null) {
      String count;
      // With only an upper end: 1 gives no suffix, 50 gives ".50", and 0 or 20000 are capped to
      // ".10000".
      if (maxResults == 1) {
        count = "";
      } else if (maxResults > 0 && maxResults < MAX_NUM_RESULTS) {
        count = "." + maxResults;
      } else {
        count = "." + MAX_NUM_RESULTS;
      }
      args.add("-t");
      args.add(latest + count);
    } else if (earliest != null) {
      throw new IllegalStateException("accurev hist command cannot have a start-range endpoint without an end-range endpoint.  " +
          "Try using \"highest\" or \"now\" as an endpoint.");
    }

    return args;
  }

  @Override
  protected void processXml(XMLStreamReader reader) throws IOException, XMLStreamException {
    int elType;
    AccuRevTransactionInfo transaction = null;
    // Keyed by each version's position within the transaction; insertion order keeps the elements
    // in document order when they are added.
    LinkedHashMap<Integer, AccuRevElementInfo> versions = new LinkedHashMap<Integer, AccuRevElementInfo>();
    int versionIndex = 0;
    int compRuleIndex = 0;
    while (reader.hasNext()) {
      elType = reader.next();
      if (elType == XMLStreamReader.START_ELEMENT) {
        String elName = reader.getLocalName();
        if ("transaction".equals(elName)) {
          transaction = new AccuRevTransactionInfo();
          transaction.setTransactionId(reader.getAttributeValue(null, "id"));
          transaction.setTimestamp(reader.getAttributeValue(null, "time"));
          transaction.setUser(reader.getAttributeValue(null, "user"));
          transaction.setTransactionType(reader.getAttributeValue(null, "type"));
          // Position counters restart for each transaction so version and comp_rule entries line
          // up within it.
          versionIndex = 0;
          compRuleIndex = 0;
        } else if ("streams".equals(elName)) {
          // Ends the whole loop, so nothing after the streams element is parsed, including any
          // later transaction.
          break; // Skip the <streams> info
        } else if (transaction != null && "stream".equals(elName)) {
          transaction.setStreamName(reader.getAttributeValue(null, "name"));
        } else if (transaction != null && "comment".equals(elName)) {
          // getElementText reads up to the comment's end tag, consuming its content.
          transaction.setComment(reader.getElementText());
        } else if (transaction != null && "version".equals(elName)) {

          String realVersion = reader.getAttributeValue(null, "real");
          // A null filter keeps every version. Otherwise only versions whose real attribute equals
          // the filter are kept.
          if (elementRealVersionFilter == null || elementRealVersionFilter.equals(realVersion)) {

            AccuRevElementInfo element = new AccuRevElementInfo();
            element.setElementId(reader.getAttributeValue(null, "eid"));
            element.setStatus(reader.getAttributeValue(null, "status"));
            element.setDepotPath(reader.getAttributeValue(null, "path"));
            element.setVirtualVersion(reader.getAttributeValue(null, "virtual"));
            element.setRealVersion(realVersion);
            element.setDirectory(reader.getAttributeValue(null, "dir"));
            element.setAncestorVersion(reader.getAttributeValue(null, "ancestor"));

            versions.put(versionIndex, element);
          }

          // Advances even when a version is filtered out, so positions still match the order of
          // comp_rule entries.
          ++versionIndex;
        } else if (transaction != null
            && transaction.getTransactionType() == 7 // defcomp transaction
            && "comp_rule".equals(elName)) {
          // A filtered-out version has no map entry, so its rule is skipped while the index still
          // advances.
          AccuRevElementInfo version = versions.get(compRuleIndex);
          if (version != null) {
            String rule = reader.getAttributeValue(null, "kind");
            version.setCompRule(AccuRevElementInfo.AccuRevCompRule.fromRule(rule));
          }
          ++compRuleIndex;
        }
      } else if (elType == XMLStreamReader.END_ELEMENT) {
        String elName = reader.getLocalName();
        if (transaction != null && "transaction".equals(elName)) {

          // In a defcomp transaction, each version should have one comp_rule; a mismatch is only
          // logged and the transaction is still kept.
          if (LOG.isWarnEnabled() && transaction.getTransactionType() == 7 && compRuleIndex != versionIndex) {
            LOG.warn("number of versions in defcomp transaction didn't match number of comp_rules");
          }

          // A transaction survives only if at least one version passed the filter; for example, a
          // real-version filter that matches nothing drops it.
          if (versions.size() > 0) {
            for (AccuRevElementInfo element : versions.values()) {
              transaction.addElement(element);
            }
            versions.clear();

            transactions.add(transaction);
          } else {
            LOG.debug("Skipping transaction " + transaction.getTransactionId() +
                " because it has no matching elements");
          }

          // Clearing the current transaction makes stray children before the next transaction
          // start get ignored.
          transaction = null;
        }
      }
    }
  }

  @Override
  public void handleExit(int exitCode) throws ScmCommunicationException {
    super.handleExit(exitCode);
  }

  //
  // Data
  //

  private boolean includeStatus = true;
  private final AccuRevTimeSpec earliest;
  private final AccuRevTimeSpec latest;
  private final int maxResults;
  /**
   * Only ever appended to, so results accumulate if processXml runs more than once on the same
   * instance.
   */
  private final ArrayList<AccuRevTransactionInfo> transactions = new ArrayList<AccuRevTransactionInfo>();
}
