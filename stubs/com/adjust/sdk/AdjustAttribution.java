package com.adjust.sdk;

/** Stand-in for the Adjust SDK's attribution: the fields the game reads. */
public class AdjustAttribution {
    public String trackerToken;
    public String trackerName;
    public String network;
    public String campaign;
    public String adgroup;
    public String creative;
}
