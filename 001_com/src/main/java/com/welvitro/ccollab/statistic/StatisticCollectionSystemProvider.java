/*
 * Supplies the application's statistic collection system. A CDI producer builds it from the server
 * properties, and a static accessor looks it up through CDI on first use and caches it for callers
 * outside injection. Whether it is enabled comes from StatisticCollectionSystemHelper, so a
 * disabled system is still created and returned.
 */
package com.welvitro.ccollab.statistic;

import com.welvitro.statistic.IStatisticCollectionSystem;
import com.welvitro.statistic.MixPanelStatisticCollectionSystem;

import java.util.Map;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Instance;
import javax.enterprise.inject.Produces;
import javax.enterprise.inject.spi.CDI;

public class StatisticCollectionSystemProvider {
    public static final String COLLABORATOR_SERVER_NODE_ID_PROPERTY_NAME = "Node ID";

    /**
     * Null until the first getDefaultStatisticCollectionSystem call; after that, the same instance
     * is returned without another lookup.
     */
    private static IStatisticCollectionSystem defaultStatisticCollectionSystem;

    public static IStatisticCollectionSystem getDefaultStatisticCollectionSystem() {
        if (defaultStatisticCollectionSystem == null) {
            injectDefaultStatisticCollectionSystem();
        }
        return defaultStatisticCollectionSystem;
    }

    private static void injectDefaultStatisticCollectionSystem() {
        CDI cdi = CDI.current();
        Instance<IStatisticCollectionSystem> statisticCollectionSystemInstance = cdi.select(IStatisticCollectionSystem.class);
        defaultStatisticCollectionSystem = statisticCollectionSystemInstance.get();
    }

    @Produces
    @ApplicationScoped
    private static IStatisticCollectionSystem createDefaultStatisticCollectionSystem(@CollaboratorServerProperties Map<String, String> collaboratorServerProperties) {
        boolean isStatisticCollectionSystemEnabled = StatisticCollectionSystemHelper.isStatisticCollectionSystemEnabled();

        String nodeID = collaboratorServerProperties.get(COLLABORATOR_SERVER_NODE_ID_PROPERTY_NAME);
        String projectToken = "YOUR_MIXPANEL_PROJECT_TOKEN";
        var statisticCollectionSystem = new MixPanelStatisticCollectionSystem(projectToken, nodeID, collaboratorServerProperties);
        statisticCollectionSystem.setEnabled(isStatisticCollectionSystemEnabled);
        return statisticCollectionSystem;
    }
}
