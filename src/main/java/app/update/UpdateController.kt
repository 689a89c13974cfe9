/*
 * Builds a replacement HyprMXController from the old controller's context, distributor id, user id
 * and the new consent status. On rollback it starts with no script, so the shared javascript is
 * used; on update it first downloads a core script. updateJavascript downloads through
 * requestNewJavascript inside one coroutine timeout, then passes the script body to
 * onUpdateJavascript. On both paths the placements move only after the new controller initializes
 * successfully, and the new controller is cleaned up otherwise. Outcomes come back as UpdateResult
 * values instead of exceptions.
 */
package app.update

import app.network.NetworkController
import app.network.NetworkResponse
import app.network.RequestConfiguration
import app.ads.session.HyprMXController
import app.ads.session.SessionStorage
import app.analytics.AdEventListener
import app.placement.PlacementImpl
import com.hyprmx.android.sdk.consent.ConsentStatus
import com.hyprmx.android.sdk.utility.HyprMXLog
import com.hyprmx.android.sdk.utility.b_2
import kotlinx.coroutines.withTimeout

class UpdateController(
    private val networkController: NetworkController,
    private val storageHelper: SessionStorage,
    private val errorCaptureController: AdEventListener
) : CreativeLoader {

    override suspend fun sharedJSRollback(oldController: HyprMXController, newConsentStatus: ConsentStatus): UpdateResult {
        HyprMXLog.v("Received SDK Rollback Message.")

        // When ads are disabled in storage, a rollback is reported as an internal error and no
        // controller is built.
        return if (!storageHelper.isAdsEnabled()) {
            errorCaptureController.reportError(
                b_2.HYPRErrorTypeSDKInternalError,
                "Rollback requested against base SDK",
                3
            )
            UpdateResult.SkippedResult
        } else {
            val newHyprMXController = HyprMXController(
                oldController.applicationModule.applicationContext,
                oldController.applicationModule.distributorId,
                oldController.applicationModule.userId,
                newConsentStatus
            )

            // A null script makes the new controller fall back to the shared javascript
            when (newHyprMXController.initialize(null)) {
                is HyprMXController.InitResult.Success -> {
                    // Each old placement now delegates to the new controller and is appended to
                    // its placement list, so existing placement objects keep serving after the
                    // swap; this code does not change the old controller's list.
                    oldController.applicationModule.placementController.placements.forEach {
                        it.delegate = newHyprMXController
                        (newHyprMXController.applicationModule.placementController.placements as MutableList<PlacementImpl>)
                            .add(it)
                    }
                    UpdateResult.UpdatedResult(newHyprMXController)
                }

                else -> {
                    // A failed initialization releases the new controller, and the caller keeps
                    // using the old one.
                    newHyprMXController.cleanup()
                    UpdateResult.SkippedResult
                }
            }
        }
    }

    private suspend fun requestNewJavascript(url: String, timeout: Long): UpgradeResult {

        // The timeout arrives already converted to milliseconds by updateJavascript.
        val params = RequestConfiguration(timeoutMS = timeout.toInt())
        var upgradeResult: UpgradeResult

        upgradeResult = when (val networkSuccess = networkController.request(url, params)) {
            is NetworkResponse.NetworkSuccess -> {
                // A response can arrive and still be unsuccessful; only a successful one yields a
                // script body, and both kinds of failure carry the same message.
                when (networkSuccess.isSuccessful()) {
                    true -> UpgradeResult.UpgradeSucceeded(networkSuccess.body)
                    false -> UpgradeResult.UpgradeFailed("Error upgrading javascript with unsuccessful network response.")
                }
            }
            else -> UpgradeResult.UpgradeFailed("Error upgrading javascript with unsuccessful network response.")
        }

        return upgradeResult
    }

    private suspend fun onUpdateJavascript(
        url: String,
        oldController: HyprMXController,
        newConsentStatus: ConsentStatus
    ): UpdateResult {
        // Although the parameter is named url, it holds the downloaded script body, which goes
        // straight to initialize.
        val responseAsString = url

        val newHyprMXController = HyprMXController(
            oldController.applicationModule.applicationContext,
            oldController.applicationModule.distributorId,
            oldController.applicationModule.userId,
            newConsentStatus
        )

        return when (newHyprMXController.initialize(responseAsString)) {
            is HyprMXController.InitResult.Success -> {
                oldController.applicationModule.placementController.placements.forEach {
                    it.delegate = newHyprMXController
                    (newHyprMXController.applicationModule.placementController.placements as MutableList<PlacementImpl>)
                        .add(it)
                }
                UpdateResult.UpdatedResult(newHyprMXController)
            }
            else -> {
                newHyprMXController.cleanup()
                UpdateResult.SkippedResult
            }
        }
    }

    override suspend fun updateJavascript(
        coreJSUrl: String,
        hyprMXController: HyprMXController,
        newConsentStatus: ConsentStatus,
        timeout: Long
    ): UpdateResult =
        try {
            // The timeout is in seconds, so 5 becomes 5000 ms, which serves as both the coroutine
            // limit and the request timeout; when it expires a TimeoutCancellationException is
            // thrown and caught below as FailedResult.
            withTimeout(timeout * 1000) {
                when (val networkSuccess = requestNewJavascript(coreJSUrl, timeout * 1000)) {
                    is UpgradeResult.UpgradeSucceeded -> {
                        when (val updateResult = onUpdateJavascript(networkSuccess.newCoreJS, hyprMXController, newConsentStatus)) {
                            is UpdateResult.UpdatedResult -> updateResult
                            else -> UpdateResult.SkippedResult
                        }
                    }
                    else -> UpdateResult.SkippedResult
                }
            }
        } catch (e: Exception) {
            UpdateResult.FailedResult
        }
}
