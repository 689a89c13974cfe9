package com.applovin.mediation;

/** Stand-in for the AppLovin MAX SDK (an ad service, not rebuilt): the waterfall an ad or an error came from. */
public class MaxAdWaterfallInfo {
    /**
     * Only a name in this stub; MAX also reports each network's response and the latency.
     */
    private final String name;

    MaxAdWaterfallInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
