// Stand-in for the outside ARM client analytics service: it only records what it is given, in memory,
// and never sends anything anywhere.
package it.arubapec.armpclient.analytics;

import it.arubapec.armpclient.analytics.data.StatTypes;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Collects usage statistics in memory.
 */
public final class AnalyticsCollector {

    private static final AnalyticsCollector INSTANCE = new AnalyticsCollector();

    private final Map<StatTypes, List<Integer>> generalData = new EnumMap<>(StatTypes.class);

    private AnalyticsCollector() {
    }

    public static AnalyticsCollector getInstance() {
        return INSTANCE;
    }

    /**
     * Records one value for the given statistic type.
     */
    public synchronized void addGeneralData(StatTypes type, int value) {
        generalData.computeIfAbsent(type, t -> new ArrayList<>()).add(value);
    }
}
