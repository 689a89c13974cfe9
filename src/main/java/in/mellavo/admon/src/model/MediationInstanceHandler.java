/*
 * Exposes one static, reassignable MediationInterface, set to MaxMediationProvider at class load.
 */
package in.mellavo.admon.src.model;

import in.mellavo.admon.src.admonNetwork.max.MaxMediationProvider;

public class MediationInstanceHandler {
    public static MediationInterface mediationProvider = new MaxMediationProvider();
}
