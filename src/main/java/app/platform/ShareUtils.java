/*
 * Reads and writes game progress shared between installed apps. setActivity must run before any
 * other call, because every method uses the static context. The fetch task queries each known
 * game's content provider and keeps the row with the newest lastUpdate among rows holding a valid
 * token for that game. It delivers the result both as an event and as a message. The save task
 * stores data in the local ShareDataDatabase, which can serve such queries.
 */
package app.platform;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import app.mediation.BridgeFacade;

public class ShareUtils {
    private static Context context;

    /**
     * Accepts several names separated by '^' and returns true when any one resolves through
     * PackageManager. For example, "a.b^c.d" is true if either is installed. Any failure,
     * including an unset context, yields false.
     */
    public static boolean isAnyPackageInstalled(String packageName) {
        boolean doInstalledPackageExists = false;
        try {
            List<String> packageNameList = Arrays.asList(packageName.split("\\^", -1));
            PackageManager pm = context.getPackageManager();

            for (String packageNameStr : packageNameList) {
                boolean isInstalled = false;
                try {
                    pm.getApplicationInfo(packageNameStr, 0);
                    isInstalled = true;
                } catch (Exception exception) {
                }
                if (isInstalled) {
                    doInstalledPackageExists = true;
                    break;
                }
            }
        } catch (Exception ignored) {
        }
        return doInstalledPackageExists;
    }

    public static void setActivity(Activity activity) {
        context = activity;
    }

    /**
     * Counts non-overlapping matches; with the single-character patterns used here, this is the
     * number of matching characters.
     */
    static int countMatches(String stringToCheck, Pattern expression) {
        List<String> matchList = new ArrayList<>();
        Matcher m = expression.matcher(stringToCheck);
        while (m.find()) {
            matchList.add(m.group());
        }
        return matchList.size();
    }

    /**
     * True for exactly 32 ASCII letters or digits.
     */
    static boolean isHex32(String str) {
        Pattern alnumExpression = Pattern.compile("[a-zA-Z0-9]");
        return str.length() == 32 && countMatches(str, alnumExpression) == 32;
    }

    /**
     * Checks length 36, four dashes and 32 letters or digits, and rejects the nil UUID string.
     * Dash positions are not checked.
     */
    static boolean isUuid(String str) {
        String nilUuid = new UUID(0L, 0L).toString();
        Pattern dashExpression = Pattern.compile("-");
        Pattern alnumExpression = Pattern.compile("[a-zA-Z0-9]");
        return !str.equals(nilUuid) && str.length() == 36 && countMatches(str, dashExpression) == 4
                && countMatches(str, alnumExpression) == 32;
    }

    static boolean isValidId(String id) {
        return isUuid(id) || isHex32(id);
    }

    /**
     * The id is compared as a decimal string, and the first entry whose field 0 matches decides.
     * For example, with gameid 5, "5:a:b:c:d:e:<token>_9:…" tests only <token>. A match with fewer
     * than seven fields gives false.
     */
    public static boolean hasValidToken(String str, Integer gameid) {
        // entries are separated by '_', fields by ':'; field 0 is the game id, field 6 the token checked
        String[] dataList = str.split("_", -1);
        for (int index = 0; index < dataList.length; index++) {
            String[] gameInfoArray = dataList[index].split(":", -1);
            String id = gameInfoArray[0];
            if (id.equals(gameid.toString())) {
                if (gameInfoArray.length < 7) {
                    return false;
                }
                String lbkey = gameInfoArray[6];
                return ShareUtils.isValidId(lbkey);
            }
        }
        return false;
    }

    /**
     * The two strings are stored as allGamesData and crossGameProgress respectively, off the
     * calling thread.
     */
    public static void syncSharedData(String gamePackageName, String gameIds) {
        new SharedDataSaveTask().execute(gamePackageName, gameIds);
    }

    /**
     * Passing "" for either argument makes the fetch use the GameConstants lists.
     */
    public static void fetchSharedData(String gamePackageName, String gameIds) {
        new SharedDataFetchTask().execute(gamePackageName, gameIds);
    }

    /*
     * AsyncTask to fetch shared data from other games
     * */
    private static class SharedDataFetchTask extends AsyncTask<String, Void, Void> {
        // This function will work on the other thread
        @Override
        protected Void doInBackground(String... params) {
            // Defaults sent when no provider yields a valid row: empty strings and zeros.
            String jsonStr = "";
            String crossProgress = "";
            long lastUpdate = 0;
            int latestGameId = 0;
            int[] gamesList = GameConstants.gameIds;
            String[] gamePackageNames = GameConstants.gamePackages;

            String incomingGamePackageList = params[0];
            String incomingGameIds = params[1];

            // the built-in game lists are replaced when matching package and id lists are passed in
            if (!incomingGamePackageList.equals("") && !incomingGameIds.equals("")) {
                String[] packageNames = incomingGamePackageList.split(",", -1);
                String[] gameIds = incomingGameIds.split(",", -1);
                // The lists are replaced only when both have the same length; for example, "a,b"
                // with "1" keeps the built-in lists.
                if (gameIds.length > 0 && gameIds.length == packageNames.length) {
                    gamesList = new int[gameIds.length];
                    gamePackageNames = packageNames;
                    for (int j = 0; j < gameIds.length; j++) {
                        gamesList[j] = Integer.parseInt(gameIds[j]);
                    }
                }
            }

            for (int i = 0; i < gamesList.length; i++) {
                Cursor cursor = null;
                try {
                    // The provider authority is the package name plus ".PROVIDER". Only
                    // selectionArgs is given, so the provider decides how to use the id. A failed
                    // query is logged and leaves cursor null, and that game is skipped.
                    Uri providerContentUri = Uri.parse("content://" + gamePackageNames[i] + ".PROVIDER");
                    String[] selectionArgs = new String[] { Integer.toString(gamesList[i]) };
                    ContentResolver cr = context.getContentResolver();
                    try {
                        cursor = cr.query(providerContentUri, null, null, selectionArgs, null);
                    } catch (Exception e) {
                        Log.d("this is sql content ", e.toString() + " " + gamesList[i]);
                    }
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            Integer allGamesDataColumnIndex = cursor.getColumnIndex("allGamesData");
                            Integer lastUpdateColumnIndex = cursor.getColumnIndex("lastUpdate");
                            Integer crossGameProgressColumnIndex = cursor.getColumnIndex("crossGameProgress");
                            // Rows lacking any of the three columns are skipped.
                            if (allGamesDataColumnIndex.intValue() == -1 || lastUpdateColumnIndex.intValue() == -1
                                    || crossGameProgressColumnIndex.intValue() == -1) {
                                continue;
                            }
                            String tempallGameJson = cursor.getString(allGamesDataColumnIndex);
                            Long tempLastUpdate = cursor.getLong(lastUpdateColumnIndex);
                            boolean hasTokenForGame = hasValidToken(tempallGameJson, gamesList[i]);
                            if (hasTokenForGame) {
                                String tempCrossProgress;
                                try {
                                    tempCrossProgress = cursor.getString(crossGameProgressColumnIndex);
                                } catch (Exception e) {
                                    BridgeFacade.logException(e);
                                    tempCrossProgress = "";
                                }
                                // The comparison is strict, so on equal timestamps the earlier
                                // game in list order wins, and a row with lastUpdate 0 never
                                // replaces the defaults. For example, A at 100 then B at 100 keeps
                                // A.
                                if (tempLastUpdate > lastUpdate) {
                                    lastUpdate = tempLastUpdate;
                                    jsonStr = tempallGameJson;
                                    crossProgress = tempCrossProgress;
                                    latestGameId = gamesList[i];
                                }
                                // only the first row with a valid token is used per game
                                break;
                            }
                        }
                        // Closed here on the normal path; the catch below closes it when reading
                        // throws.
                        cursor.close();
                    }
                } catch (Exception e) {
                    Log.d("Not data shared", e.toString() + " " + gamesList[i]);
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }

            // The result is sent even when nothing matched.
            JSONObject apiResponse = new JSONObject();
            try {
                apiResponse.put("allGamesData", jsonStr);
                apiResponse.put("crossGameProgress", crossProgress);
                apiResponse.put("game_id", latestGameId);
                apiResponse.put("last_update", lastUpdate);
            } catch (Exception e) {
                BridgeFacade.logException(e);
                Log.i("wordsearch", "Exception while updating data sharing obj");
            }

            // The same result goes out twice: as an event and as a message whose params is the
            // JSON text, not a nested object.
            BridgeFacade.postEvent("questsObj.executingFunctionsAfterGettingSharedData", apiResponse.toString());

            JSONObject objForFlutter = new JSONObject();

            try {
                objForFlutter.put("route", "pspn");
                objForFlutter.put("action", "processSharedData");
                objForFlutter.put("controller", "quests");
                objForFlutter.put("params", apiResponse.toString());
            } catch (Exception e) {
                BridgeFacade.logException(e);
                Log.i("wordsearch", "Exception while adding flutter parameters to data sharing obj");
            }
            BridgeFacade.sendMessage(objForFlutter.toString(), false);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        }
    }

    // AsyncTask to save shared data into DB
    private static class SharedDataSaveTask extends AsyncTask<String, Void, Void> {
        // This function will work on the other thread
        @Override
        protected Void doInBackground(String... params) {
            try {
                String tempallGameJson = params[0];
                String tempCrossGameProgress = params[1];
                // A new helper is opened for each save; the timestamp comes from BridgeFacade
                // rather than the caller.
                ShareDataDatabase shareDataDb = new ShareDataDatabase(context);
                shareDataDb.saveData(tempallGameJson, BridgeFacade.getTimestamp(), tempCrossGameProgress);
            } catch (Exception e) {
                BridgeFacade.logException(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        }
    }
}
