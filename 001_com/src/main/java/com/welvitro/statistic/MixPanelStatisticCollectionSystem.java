/*
 * Keeps an on/off switch and, while it is on, turns each registered event into a property map that
 * is only written to the debug log. registerEvent starts from a copy of the server properties,
 * then adds the value of each annotated getter under the annotation's name. An event property with
 * the same name as a server property therefore replaces it.
 */
package com.welvitro.statistic;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the outside usage analytics service, which is not rebuilt. It sends nothing over
 * the network: an enabled system only reads each event's properties and logs them at debug level.
 */
public class MixPanelStatisticCollectionSystem implements IStatisticCollectionSystem {
    private static final Log log = LogFactory.getLog(MixPanelStatisticCollectionSystem.class);

    private final String projectToken;
    private final String nodeId;
    private final Map<String, String> serverProperties;
    /**
     * Starts false, so events are dropped until setEnabled(true) is called.
     */
    private boolean enabled;

    public MixPanelStatisticCollectionSystem(String projectToken, String nodeId, Map<String, String> serverProperties) {
        this.projectToken = projectToken;
        this.nodeId = nodeId;
        this.serverProperties = serverProperties;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void registerEvent(IStatisticCollectionSystemEvent event) {
        // The properties are read only when debug logging is on, so with it off no getter is
        // invoked.
        if (!enabled || !log.isDebugEnabled()) {
            return;
        }
        Map<String, Object> properties = new LinkedHashMap<>(serverProperties);
        // getMethods returns public methods only, including inherited ones. A getter that throws
        // is logged and its property left out.
        for (Method method : event.getClass().getMethods()) {
            StatisticCollectionSystemEventProperty property = method.getAnnotation(StatisticCollectionSystemEventProperty.class);
            if (property != null) {
                try {
                    properties.put(property.name(), method.invoke(event));
                } catch (ReflectiveOperationException e) {
                    log.debug("Cannot read event property " + property.name(), e);
                }
            }
        }
        log.debug("Statistic event '" + event.getName() + "' of node " + nodeId + " (not sent): " + properties);
    }
}
