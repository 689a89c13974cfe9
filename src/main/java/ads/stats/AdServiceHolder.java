package ads.stats;

import mediation.max.MaxMediation;

// holds the active ad service
public class AdServiceHolder {
    /**
     * A mutable static shared by every caller; replacing it switches the mediator for all of them.
     */
    public static AdMediator adService = new MaxMediation();
}
