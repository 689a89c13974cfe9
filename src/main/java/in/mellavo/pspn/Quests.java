/*
 * Saves the daily quest notification state as a small JSON file under the QUESTS_NOTIF_DATA name
 * via PSPNGameSpecific. A JSON or save failure is logged rather than thrown.
 */
package in.mellavo.pspn;

import org.json.JSONObject;

import in.mellavo.PSPNGameSpecific;

public class Quests {
    public static void saveNotifData(int unlockTimeInSecs,
            boolean showNotif, boolean isDailyQuestCompleted) {
        try {
            JSONObject questObj = new JSONObject();
            questObj.put("shouldShowDailyQuestNotif", showNotif);
            questObj.put("isDailyQuestCompleted", isDailyQuestCompleted);
            questObj.put("dailyQuestUnlockTime", unlockTimeInSecs);
            // The JSON text is written as bytes in the platform default charset.
            PSPNGameSpecific.saveFileAs(PSPNGameSpecific.QUESTS_NOTIF_DATA, questObj.toString().getBytes());
        } catch (Exception e) {
            PSPNGameSpecific.logException(e);
        }
    }
}
