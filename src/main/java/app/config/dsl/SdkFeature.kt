package app.config.dsl

/**
 * Feature announced by the service in version(): logging (A), auth (B), task info (C),
 * inventory (D), cancel (E), application list (F), details (G), install (H), action (I).
 */
sealed class SdkFeature(val versionCode: Int, val description: String)

/**
 * ModuleSet turns logging on when the feature list holds an instance of SdkFeatureA.
 */
class SdkFeatureA(versionCode: Int, description: String) : SdkFeature(versionCode, description)
class SdkFeatureB(versionCode: Int, description: String) : SdkFeature(versionCode, description)
class SdkFeatureC(versionCode: Int, description: String) : SdkFeature(versionCode, description)
class SdkFeatureD(versionCode: Int, description: String) : SdkFeature(versionCode, description)
class SdkFeatureE(versionCode: Int, description: String) : SdkFeature(versionCode, description)
class SdkFeatureF(versionCode: Int, description: String) : SdkFeature(versionCode, description)
class SdkFeatureG(versionCode: Int, description: String) : SdkFeature(versionCode, description)
class SdkFeatureH(versionCode: Int, description: String) : SdkFeature(versionCode, description)
class SdkFeatureI(versionCode: Int, description: String) : SdkFeature(versionCode, description)

/**
 * The constants follow the same order as classes A to I, so their ordinals run from 0 to 8.
 */
enum class SdkFeatureType {
    FEATURE_A, FEATURE_B, FEATURE_C, FEATURE_D, FEATURE_E, FEATURE_F, FEATURE_G, FEATURE_H, FEATURE_I
}
