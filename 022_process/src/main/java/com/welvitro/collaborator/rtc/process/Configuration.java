/*
 * Turns the child elements of a work item participant's process configuration into a settings
 * object that is read through IFollowupConfiguration. The static create method looks up each
 * child's element name in a table built from the ConfigurationType constants. The matching
 * constant then copies the child's attributes into the new object's private fields, and names with
 * no constant are skipped. Set-valued settings accumulate across repeated elements, while scalar
 * settings keep the value of the last element seen. Getters hand out copies of the sets, but the
 * connection details come back as the single instance the parser filled in.
 */
package com.welvitro.collaborator.rtc.process;

import com.ibm.team.process.common.IProcessConfigurationElement;
import com.welvitro.scm.impl.rtc.IFollowupConfiguration;
import com.welvitro.scm.impl.rtc.Status;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.ecore.impl.BasicEObjectImpl;

/**
 * Class representing configuration options of a Work Item Participant.
 */
public class Configuration extends BasicEObjectImpl implements IFollowupConfiguration {
    private static final String VALUE_ATTR = "value";
    /**
     * Maps each element name to its constant so that create can dispatch with one lookup; it is
     * filled once by the static block below.
     */
    private static final Map<String, ConfigurationType> elementTypes;

    static {
        elementTypes = new HashMap<String, ConfigurationType>();
        for (ConfigurationType type : ConfigurationType.values()) {
            elementTypes.put(type.element, type);
        }
    }

    /**
     * Children are handled in the order getChildren returns them, and that order decides which
     * value wins when a scalar element such as retries appears twice.
     */
    public static Configuration create(IProcessConfigurationElement participantConfig) {
        Configuration config = new Configuration();
        IProcessConfigurationElement[] children = participantConfig.getChildren();
        for (IProcessConfigurationElement confEl : children) {
            ConfigurationType type = elementTypes.get(confEl.getName());
            if (type != null) {
                type.process(config, confEl);
            }
        }
        return config;
    }

    /**
     * Holds the value attributes of every type and StateChangedTo element; a repeated value is
     * stored once.
     */
    private Set<String> types = new HashSet<String>();
    private Set<String> states = new HashSet<String>();
    private Set<Status> statuses = new HashSet<Status>();

    private ConnectionInfo connectionInfo = new ConnectionInfo();
    /**
     * These defaults apply when the element is absent: reviewers are updated and no new review is
     * made on cancel. Retries and the delay stay null unless a parsable element is present.
     */
    private boolean shouldUpdateReviewers = true;
    private boolean newReviewOnCancel = false;
    private Integer retries;
    private Integer retryDelayMs;

    private Configuration() {
    }

    public Set<String> getTypes() {
        // Returns a copy, so callers cannot change the configured set through it.
        return new HashSet<String>(types);
    }

    public Set<String> getStates() {
        return new HashSet<String>(states);
    }

    public Set<Status> getStatuses() {
        return new HashSet<Status>(statuses);
    }

    public ConnectionInfo getConnectionInfo() {
        // Returns the instance the parser filled in, not a copy, so changes made through it are
        // seen by every later caller.
        return connectionInfo;
    }

    public boolean updateReviewers() {
        return shouldUpdateReviewers;
    }

    public boolean createNewReviews() {
        return newReviewOnCancel;
    }

    public Integer getRetries() {
        return retries;
    }

    public Integer getRetryDelayMs() {
        return retryDelayMs;
    }

    private enum ConfigurationType {
        TYPE("type") {
            void process(Configuration config, IProcessConfigurationElement element) {
                config.types.add(getValue(element));
            }
        },
        STATE("StateChangedTo") {
            void process(Configuration config, IProcessConfigurationElement element) {
                config.states.add(getValue(element));
            }
        },
        ON_STATUS("OnStatus") {
            void process(Configuration config, IProcessConfigurationElement element) {
                // Reads the type and state attributes directly, rather than the value attribute
                // that the other elements use.
                config.statuses.add(new Status(element.getAttribute("type"), element.getAttribute("state")));
            }
        },
        URL("CollaboratorURL") {
            void process(Configuration config, IProcessConfigurationElement element) {
                config.getConnectionInfo().setUrl(getValue(element));
            }
        },
        PROXY_HOST("CollaboratorProxyHost") {
            void process(Configuration config, IProcessConfigurationElement element) {
                config.getConnectionInfo().setProxyHost(getValue(element));
            }
        },
        PROXY_PORT("CollaboratorProxyPort") {
            void process(Configuration config, IProcessConfigurationElement element) {
                config.getConnectionInfo().setProxyPort(getValue(element));
            }
        },
        USER_ID("CollaboratorUserID") {
            void process(Configuration config, IProcessConfigurationElement element) {
                config.getConnectionInfo().setUserID(getValue(element));
            }
        },
        USER_PASSWORD("CollaboratorUserPassword") {
            void process(Configuration config, IProcessConfigurationElement element) {
                config.getConnectionInfo().setUserPassword(getValue(element));
            }
        },
        UPDATE_REVIEWERS("updateReviewers") {
            void process(Configuration config, IProcessConfigurationElement element) {
                // Boolean.parseBoolean ignores case and yields false for anything but true,
                // including a missing value. An updateReviewers element with value TRUE gives
                // true, and one without a value turns the default true to false.
                config.shouldUpdateReviewers = Boolean.parseBoolean(getValue(element));
            }
        },
        NEW_REVIEW_ON_CANCEL("newReviewOnCancel") {
            void process(Configuration config, IProcessConfigurationElement element) {
                config.newReviewOnCancel = Boolean.parseBoolean(getValue(element));
            }
        },
        RETRIES("retries") {
            void process(Configuration config, IProcessConfigurationElement element) {
                config.retries = getIntValue(element);
            }
        },
        RETRY_DELAY("retryDelayMs") {
            void process(Configuration config, IProcessConfigurationElement element) {
                config.retryDelayMs = getIntValue(element);
            }
        };

        private final String element;

        ConfigurationType(String element) {
            this.element = element;
        }

        abstract void process(Configuration config, IProcessConfigurationElement element);

        protected String getValue(IProcessConfigurationElement element) {
            return element.getAttribute(VALUE_ATTR);
        }

        /**
         * Integer.parseInt also throws NumberFormatException for null, so a missing or unparsable
         * value such as 5s returns null. That null also clears a value set by an earlier element
         * of the same name, while 3000 returns 3000.
         */
        protected Integer getIntValue(IProcessConfigurationElement element) {
            try {
                return Integer.parseInt(getValue(element));
            } catch (NumberFormatException e) {
                // do nothing, we'll just return null
            }
            return null;
        }
    }
}
