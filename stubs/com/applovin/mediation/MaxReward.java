package com.applovin.mediation;

/** Stand-in for the AppLovin MAX SDK (an ad service, not rebuilt): the reward of a rewarded ad (the game reads nothing from it). */
public class MaxReward {
    /**
     * This stub has no getters, unlike MAX, whose reward gives getLabel and getAmount.
     */
    private final String label;
    private final int amount;

    MaxReward(String label, int amount) {
        this.label = label;
        this.amount = amount;
    }

    @Override
    public String toString() {
        return "MaxReward{" + amount + " " + label + "}";
    }
}
