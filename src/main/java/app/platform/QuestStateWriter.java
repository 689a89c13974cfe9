package app.platform;

import org.json.JSONObject;

import app.mediation.BridgeFacade;

public class QuestStateWriter {
    /**
     * Failures are logged rather than thrown, so callers never see an exception.
     */
    public static void writeQuestState(int unlockTimeInSecs,
            boolean showNotif, boolean isDailyQuestCompleted) {
        try {
            JSONObject questObj = new JSONObject();
            questObj.put("shouldShowDailyQuestNotif", showNotif);
            questObj.put("isDailyQuestCompleted", isDailyQuestCompleted);
            questObj.put("dailyQuestUnlockTime", unlockTimeInSecs);
            BridgeFacade.writeFile("notif_ws_quests.json", questObj.toString());
        } catch (Exception e) {
            BridgeFacade.logException(e);
        }
    }
}
