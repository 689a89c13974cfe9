/*
 * Connects the game's script layer to Android features for cross-promotion. It launches SMS and
 * messaging intents, reads the contacts book, checks for installed packages, reports Adjust
 * attribution and exchanges saved progress with sibling games through their content providers. The
 * Activity and Context are held in static fields, so setActivity or setContext must run before any
 * method that reaches the package manager, content resolver or telephony service. Cross-game reads
 * and writes run on AsyncTask workers. The read side picks the newest valid record and pushes it
 * back through PSPNGameSpecific, both as a JS callback and as a message to the Flutter module.
 */
package in.mellavo.pspn;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.safedk.android.utils.Logger;

import in.mellavo.PSPNGameSpecific;
import in.mellavo.wordsearch.R;

import app.platform.GameConstants;
import app.platform.ShareDataDatabase;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class XPromoUtil {
    /**
     * These are shared by every static method and background task. setActivity fills both fields
     * and setContext replaces only the context, so openSmsWithContact still needs setActivity.
     */
    private static Activity activity = null;
    private static Context context = null;
    /**
     * These are the keys of the per-contact inner map that FetchContacts builds and
     * FetchContactPhotosTask reads.
     */
    private static final String STARRED = "STARRED";
    private static final String TYPE = "TYPE";
    private static final String NAME = "NAME";
    private static final String NUMBER = "NUMBER";

    public static void setActivity(Activity act) {
        // The Activity also serves as the Context, so one call prepares both the SMS path and the
        // resolver-based paths.
        activity = act;
        context = act;
    }

    public static void setContext(Context con) {
        context = con;
    }

    public static void showContactBook() {
        // The string from RequestForContactsPermission goes unchanged to the script function
        // contactBookObj.showContactBook, and no contacts query runs here.
        String allContacts = RequestForContactsPermission();

        PSPNGameSpecific.sendJSCallBack("contactBookObj.showContactBook", allContacts);
    }

    /**
     * The phone number is used as given and the message is URL-encoded as UTF-8. The intent is
     * pinned to the messaging app's package and started only when some activity resolves it, so a
     * device without that app does nothing. Failures, including encoding errors, are printed and
     * logged rather than thrown.
     */
    private static void openWhatsAppWithPhone(String message, String phoneNo ) {
        PackageManager packageManager = context.getPackageManager();
        Intent i = new Intent(Intent.ACTION_VIEW);

        try {
            String url = "https://api.whatsapp.com/send?phone="+ phoneNo +"&text=" + URLEncoder.encode(message, "UTF-8");
            i.setPackage("com.whatsapp");
            i.setData(Uri.parse(url));
            // NEW_TASK is set because the launch goes through the shared context, which need not
            // be an Activity.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            if (i.resolveActivity(packageManager) != null) {
                safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(context, i);
            }
        } catch (Exception e){
            e.printStackTrace();
            PSPNGameSpecific.logException(e);
        }
    }

    /**
     * Returns false when no Activity was set, or when launching fails after the retry message is
     * shown. True only means the intent was handed to startActivity, not that a message was sent.
     */
    public static boolean openSmsWithContact(String  message,String  phoneNum) {
        if (activity == null) {
            return false;
        }

        PSPNGameSpecific.setContext(activity);

        try {
            Intent smsIntent = new Intent(Intent.ACTION_VIEW);
            // The bare sms: URI carries no recipient, so the number and text travel in the address
            // and sms_body extras.
            smsIntent.setData(Uri.parse("sms:"));
            smsIntent.putExtra("address", phoneNum);
            smsIntent.putExtra("sms_body", message);
            safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(activity, smsIntent);
        } catch (Exception e) {
            PSPNGameSpecific.showMessage("Unable to complete action. Please try again in some time.");
            return false;
        }

        return true;
    }

    public static boolean CheckForContactsPermission() {
                return false;
    }

    public static String RequestForContactsPermission() {
        return "";
    }

    /**
     * Each resource entry is split on commas, and its second part is compared with the two-letter
     * country id; the first part of the first match is returned. When the SIM id is not two
     * characters long, the locale's country is used instead. With no match the result stays empty.
     * Example: entry "12,AB" with SIM country "ab" gives "12".
     */
    public static String GetCountryZipCode(){
        String CountryZipCode = "";
        String[] codesList = context.getResources().getStringArray(R.array.fragment_close_enter);
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String CountryID =  manager.getSimCountryIso().toUpperCase();
        if ( CountryID == null || CountryID.length() != 2 )
            CountryID = Locale.getDefault().getCountry();

        for (int i = 0; i < codesList.length; i++) {
            // An entry without a comma makes parts[1] throw ArrayIndexOutOfBoundsException, so
            // every entry must have the code,country form.
            String[] parts = codesList[i].split(",");
            if (parts[1].trim().equals(CountryID.trim())) {
                CountryZipCode = parts[0];
                break;
            }
        }

        return CountryZipCode;
    }

    /**
     * Returns a map from contact id to NAME, STARRED, TYPE and NUMBER, keeping one number per
     * contact. The first row seen for a contact wins unless a later row is mobile and the stored
     * one is not. Numbers without a plus are prefixed with plus and the country code.
     */
    public static HashMap FetchContacts() {
        String plus = "+";
        // When GetCountryZipCode finds nothing, code equals plus alone, and the prefixing step
        // below is skipped.
        String code = "+" + GetCountryZipCode();
        StringBuilder fileContents = new StringBuilder("");

        ContentResolver cr = context.getContentResolver();
        Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        String[] projection = new String[] { ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.STARRED };
        // The selection keeps only contacts whose HAS_PHONE_NUMBER equals 1, bound as a string
        // argument.
        String[] selectionArgs = {"1"};
        String sortOrder = null;
        String nameColumn = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME;
        String typeColumn = ContactsContract.CommonDataKinds.Phone.TYPE;
        String idColumn = ContactsContract.CommonDataKinds.Phone.CONTACT_ID;

// Make the query.
        Cursor phones = cr.query(uri,projection,ContactsContract.Contacts.HAS_PHONE_NUMBER + " = ?",selectionArgs,sortOrder);
        int count = 0;
        HashMap<String, HashMap<String, String> > phoneContactsMap = new HashMap<String, HashMap<String, String> >();

        if (phones != null) {
            if (phones.getCount() > 0) {
                while (phones.moveToNext()) {


                    String id = phones.getString(phones.getColumnIndex(idColumn));
                    String name = phones.getString(phones.getColumnIndex(nameColumn));

                    if (name == null) {
                        continue;
                    }

                    // Names containing :: or ;; are dropped, because those strings separate fields
                    // and records in the serialized list built below.
                    if ( name.contains("::") || name.contains(";;") ) {
                        continue;
                    }

                    // An empty display name becomes # so the entry still carries a name.
                    if ( name.equals("") ) {
                        name = "#";
                    }

                    String starred = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.STARRED));
                    String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                    // stripSeparators removes formatting characters such as spaces and dashes
                    // before the emptiness check, so a number made only of separators is skipped.
                    phoneNumber = PhoneNumberUtils.stripSeparators(phoneNumber);

                    if (phoneNumber == null || phoneNumber.equals("")) {
                        continue;
                    }

                    // Example: code "+12" and stored "5551234" give "+125551234". A number that
                    // already contains a plus stays as it is.
                    if (!phoneNumber.contains(plus) && !code.equals(plus)) {
                        phoneNumber = code + phoneNumber;
                    }

                    int numberType = phones.getInt(phones.getColumnIndex(typeColumn));
                    if ( !phoneContactsMap.containsKey(id) ) {
                        //This is the first time we get this person's number, keep it no matter what
                        //the type is.
                        count++;
                        phoneContactsMap.put(id, new HashMap<String, String>());
                        phoneContactsMap.get(id).put(NAME, name);
                        phoneContactsMap.get(id).put(STARRED, starred);
                        phoneContactsMap.get(id).put(TYPE, String.valueOf(numberType));
                        phoneContactsMap.get(id).put(NUMBER, phoneNumber);
                        continue;
                    }

                    //We have already seen this person, so we update the number only if the current
                    //type is mobile
                    if ( !phoneContactsMap.get(id).get(TYPE).equals(String.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)) &&
                            numberType == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE ) {
                        // A non-mobile number is replaced by this mobile one. Once a mobile number
                        // is stored, later rows for that contact change nothing.
                        phoneContactsMap.get(id).put(TYPE, String.valueOf(numberType));
                        phoneContactsMap.get(id).put(NUMBER, phoneNumber);
                    }
                }

                phones.close();
            }
        }


        // Each kept contact is serialized as number::name::starred, with ;; between records. The
        // returned value is still the map itself.
        HashMap<String, String> temp = new HashMap<String, String>();
        for (Map.Entry<String, HashMap<String, String> > entry : phoneContactsMap.entrySet()) {
            HashMap<String, String> info = entry.getValue();
            String key = entry.getKey();
            if ( !fileContents.toString().equals("") ) {
                fileContents.append(";;");
            }

            fileContents.append(info.get(NUMBER));
            fileContents.append("::");
            fileContents.append(info.get(NAME));
            fileContents.append("::");
            fileContents.append(info.get(STARRED));
        }

        return phoneContactsMap;
    }

    /**
     * Takes the map from FetchContacts as its first argument. For each contact id it reads the
     * photo blob from that contact's photo subdirectory and saves it through PSPNGameSpecific as
     * the chosen number plus .png, so files are named by number, not by id. Contacts without a
     * photo row are skipped, and each returned cursor is closed.
     */
    private static class FetchContactPhotosTask extends AsyncTask<HashMap, Void, Void> {
        @Override
        protected Void doInBackground(HashMap... map) {

            Map<String, String> photoMap = new HashMap<String, String>();
            HashMap<String, HashMap<String, String>> phoneContactsMap = map[0];
            for (Map.Entry<String, HashMap<String, String>> entry : phoneContactsMap.entrySet()) {
                String contactId = entry.getKey();
                HashMap<String, String> info = entry.getValue();

                // The photo URI is the contact URI with the numeric id appended, then the photo
                // directory. A non-numeric id makes parseLong throw and ends the task.
                Uri contactUri = ContactsContract.Contacts.CONTENT_URI;

                // Appending the Id to the Uri
                Uri photoUri = Uri.withAppendedPath((ContentUris.withAppendedId(contactUri, Long.parseLong(contactId))), ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);

                // If it exists
                Cursor photoCursor = context.getContentResolver().query(photoUri, new String[] {ContactsContract.Contacts.Photo.PHOTO}, null, null, null);

                if (photoCursor != null) {

                    if(photoCursor.moveToFirst()) {

                        byte[] data = photoCursor.getBlob(0);

                        String fileName = info.get(NUMBER) + ".png";
                        Log.d("wordsearch", "in photo function 3 contactId:" + fileName);

                        PSPNGameSpecific.saveFileAs(fileName, data);

                    }

                    photoCursor.close();

                }
            }

            if (photoMap.size() > 0) {
                String mapString = (new JSONObject(photoMap)).toString();
            }

            return null;
        }

        protected void onPostExecute(Void result) {

        }
    }

    /*
    Used to share data between games
     */
    public static void shareDataBetweenGames(String allGamesData, String crossGameProgress) {
        // Both strings go to a background task, so this call returns before the write completes.
        SaveSharedData saveSharedData = new SaveSharedData();
        saveSharedData.execute(new String[]{allGamesData, crossGameProgress});
    }

    /*
    Used to get data from other games
     */
    public static void gettingSharedData(String androidBundleIds, String androidGameIds) {
        // Results arrive later through the JS callback and the Flutter message sent by
        // FetchSharedData, not through a return value.
        FetchSharedData fetchSharedData = new FetchSharedData();
        fetchSharedData.execute(new String[]{androidBundleIds, androidGameIds});
    }

    /**
     * Candidate games come from GameConstants unless both comma lists are non-empty and the same
     * length, in which case the passed lists replace them. Each game's provider is queried with
     * its game id as the only selection argument. The newest qualifying record across games is
     * reported. If none qualifies, empty strings, game id 0 and last update 0 are sent.
     */
    private static class FetchSharedData extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            String androidBundleIds = params[0];
            String androidGameIds = params[1];
            String allGamesData = "";
            String allGamesDataFinal = "";
            String crossGameProgress = "";
            String crossGameProgressFinal = "";
            long lastUpdate = 0;
            // Starting at 0 means only a positive lastUpdate can be chosen.
            long lastUpdateValue = 0;

            Integer game_id = 0;
            int[] androidGameIdsList = GameConstants.gameIds;
            String[] androidBundleIdsList = GameConstants.gamePackages;

            if (!androidBundleIds.equals("") && !androidGameIds.equals("")) {
                // The -1 limit keeps trailing empty fields, so "1,2," counts three ids. The empty
                // one then makes parseInt throw before any query runs.
                String[] tempAndroidGameIdsList = androidGameIds.split(",", -1);
                String[] tempAndroidBundleIdsList = androidBundleIds.split(",", -1);

                // Mismatched lengths or an empty input keep the GameConstants defaults for both
                // lists.
                if (tempAndroidGameIdsList.length > 0 && (tempAndroidGameIdsList.length == tempAndroidBundleIdsList.length)) {
                    androidBundleIdsList = tempAndroidBundleIdsList;
                    int[] tempAndroidGameIdsListInt = new int[tempAndroidGameIdsList.length];
                    for (int i = 0; i < tempAndroidGameIdsList.length; i++) {
                        tempAndroidGameIdsListInt[i] = Integer.parseInt(tempAndroidGameIdsList[i]);
                    }

                    androidGameIdsList = tempAndroidGameIdsListInt;
                }
            }

            // Query each game's content provider and keep the most recently updated valid record
            for (int i = 0; i < androidGameIdsList.length; i++) {
                Cursor myCursor = null;
                try {
                    // The provider authority is the bundle id followed by .PROVIDER. A query that
                    // throws is logged, and that game is skipped.
                    String ContentUriString = "content://" + androidBundleIdsList[i] + ".PROVIDER";
                    Uri mContent = Uri.parse(ContentUriString);
                    String[] projection = null;
                    String selection = null;
                    String[] selectionArgs = new String[]{Integer.toString(androidGameIdsList[i])};
                    String sortOrder = null;
                    ContentResolver myResolver = context.getContentResolver();

                    try {
                        myCursor = myResolver.query(mContent, projection, selection, selectionArgs, sortOrder);
                    } catch (Exception sqlEx) {
                        Log.d("this is sql content ", sqlEx.toString() + " " + androidGameIdsList[i]);
                        continue;
                    }

                    if (myCursor != null) {
                        while (myCursor.moveToNext()) {
                            Integer allGamesDataIndex = myCursor.getColumnIndex("allGamesData");
                            Integer lastUpdateIndex = myCursor.getColumnIndex("lastUpdate");
                            Integer crossGameProgressIndex = myCursor.getColumnIndex("crossGameProgress");

                            // Rows missing any of the three columns are passed over, and the next
                            // row is tried.
                            if (allGamesDataIndex != -1 && lastUpdateIndex != -1 && crossGameProgressIndex != -1) {
                                allGamesData = myCursor.getString(allGamesDataIndex);
                                lastUpdate = myCursor.getLong(lastUpdateIndex);
                                Integer currentGameId = androidGameIdsList[i];

                                // A row whose allGamesData lacks a valid id entry for this game is
                                // skipped, and the next row is tried.
                                if( !isValidGameForCrossGameProgress(allGamesData, currentGameId)){
                                    continue;
                                }

                                crossGameProgress = "";
                                // A failure reading crossGameProgress only leaves it empty, and
                                // the row still counts.
                                try {
                                    crossGameProgress = myCursor.getString(crossGameProgressIndex);
                                } catch (Exception ex) {
                                    PSPNGameSpecific.logException(ex);
                                }

                                // The strict comparison means a tie keeps the earlier game.
                                // Example: games updated at 100 and then 250 leave 250 and the
                                // second game's data and id.
                                if ( lastUpdate > lastUpdateValue ) {
                                    allGamesDataFinal = allGamesData;
                                    lastUpdateValue = lastUpdate;
                                    crossGameProgressFinal = crossGameProgress;
                                    game_id = androidGameIdsList[i];
                                }

                                // Only the first qualifying row from each provider is considered.
                                break;
                            }
                        }

                        myCursor.close();
                    }
                } catch (Exception e) {
                    // Any other failure drops only this game, and the loop continues with the next
                    // one.
                    Log.d("Not data shared", e.toString() + " "+ androidGameIdsList[i]);
                    if (myCursor != null) {
                        myCursor.close();
                    }
                }
            }

            JSONObject sharedData = new JSONObject();
            try {
                sharedData.put("allGamesData", allGamesDataFinal);
                sharedData.put("crossGameProgress", crossGameProgressFinal);
                sharedData.put("game_id", game_id);
                sharedData.put("last_update",lastUpdateValue);
            } catch (Exception ex) {
                PSPNGameSpecific.logException(ex);
                Log.i("wordsearch", "Exception while updating data sharing obj");
            }
            // This is sent even when nothing qualified, so the script side always receives a
            // result.
            PSPNGameSpecific.sendJSCallBack("questsObj.executingFunctionsAfterGettingSharedData",sharedData.toString());


            // The same JSON is wrapped as a string param inside a route, controller and action
            // envelope for the Flutter side.
            JSONObject flutterData = new JSONObject();
            try {
                flutterData.put("route", "pspn");
                flutterData.put("action", "processSharedData");
                flutterData.put("controller", "quests");
                flutterData.put("params", sharedData.toString());
            }
            catch (Exception ex) {
                PSPNGameSpecific.logException(ex);
                Log.i("wordsearch", "Exception while adding flutter parameters to data sharing obj");
            }

            PSPNGameSpecific.sendDataToFlutterModule(flutterData.toString(), false);

            return null;
        }

        protected void onPostExecute(Void result) {

        }
    }

    /**
     * Writes this game's shared data through ShareDataDatabase off the main thread; failures are only
     * logged.
     */
    private static class SaveSharedData extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            try {
                String allGamesData = params[0];
                String crossGameProgress = params[1];
                ShareDataDatabase dbHelper = new ShareDataDatabase(XPromoUtil.context);
                // The saved time comes from PSPNGameSpecific's server time, not from the device
                // clock used by getCurrentTimestampMs.
                long lastUpdatedTime = PSPNGameSpecific.getCurrentServerTime();
                dbHelper.saveData(allGamesData, lastUpdatedTime, crossGameProgress);
            } catch (Exception ex) {
                PSPNGameSpecific.logException(ex);
            }

            return null;
        }

        protected void onPostExecute(Void result) {

        }
    }

    public static long getCurrentTimestampMs() {
        return System.currentTimeMillis();
    }

    public static long getCurrentTimestamp() {
        // Integer division truncates to whole seconds; e.g. 1234567 ms gives 1234.
        return getCurrentTimestampMs()/1000;
    }

    /**
     * Returns a JSON string with the six attribution fields. If attribution is unavailable or a
     * put fails, the exception is swallowed, and whatever was added so far is returned, possibly
     * an empty object.
     */
    public static String getAdjustAttributionInformation(){
        JSONObject attributionInfoJSON = new JSONObject();

        try{
            AdjustAttribution adjustAttribution = Adjust.getAttribution();
            attributionInfoJSON.put("trackerToken", adjustAttribution.trackerToken);
            attributionInfoJSON.put("trackerName", adjustAttribution.trackerName);
            attributionInfoJSON.put("network", adjustAttribution.network);
            attributionInfoJSON.put("adgroup", adjustAttribution.adgroup);
            attributionInfoJSON.put("campaign", adjustAttribution.campaign);
            attributionInfoJSON.put("creative", adjustAttribution.creative);
        } catch (Exception e) {}

        return attributionInfoJSON.toString();
    }

    public static boolean areAnyOfTheAppsInstalled(String ListOfApps) {
        try {
            // The list is split on ^, and true is returned at the first package that
            // getApplicationInfo finds. An unknown name throws and counts as absent. Any outer
            // failure, such as a null list or an unset context, yields false.
            String[] arrayOfQueryApps = ListOfApps.split("\\^", -1);
            List<String> listOfQueryApps = Arrays.asList(arrayOfQueryApps);

            PackageManager pm = context.getPackageManager();

            for (String pkgName : listOfQueryApps) {
                boolean result = true;
                try {
                    pm.getApplicationInfo(pkgName, 0);
                } catch(Exception e) {
                    result = false;
                }

                if (result) {
                    return true;
                }
            }
        } catch(Exception e) {
        }

        return false;
    }

    static boolean isValidXpromoId(String id) {

        // Passes when the id has either form checked below.
        boolean validAdId = XPromoUtil.isValidAdvertiserId(id);
        boolean validAdjustId = XPromoUtil.isValidAdjustID(id);

        return validAdId || validAdjustId;
    }

    static boolean isValidAdvertiserId(String id) {
        // Requires 36 characters with exactly four dashes and 32 ASCII letters or digits, which
        // leaves room for no other characters, and rejects the nil UUID string.
        String nullUUID = new UUID(0, 0).toString();
        Pattern adIdDashPattern = Pattern.compile("-");
        Pattern validStrings = Pattern.compile("[a-zA-Z0-9]");

        return !id.equals(nullUUID) && id.length() == 36 && XPromoUtil.getListOfMatches(id, adIdDashPattern) == 4 && XPromoUtil.getListOfMatches(id, validStrings) == 32;

    }

    static boolean isValidAdjustID(String id) {
        // The id must be exactly 32 characters, all of them ASCII letters or digits.
        Pattern validStrings = Pattern.compile("[a-zA-Z0-9]");
        return id.length() == 32 && XPromoUtil.getListOfMatches(id, validStrings) == 32;
    }

    /**
     * Counts non-overlapping matches. With a single-character pattern this is the number of
     * matching characters; e.g. "a-b-" with "-" gives 2.
     */
    static int getListOfMatches(String keyString, Pattern regexPattern) {

        List<String> allMatches = new ArrayList<String>();
        Matcher m = regexPattern.matcher(keyString);

        while (m.find()) {
            allMatches.add(m.group());
        }

        return allMatches.size();
    }


    /**
     * Checks whether the owner game's entry in allGamesData carries a valid advertiser id or adjust id.
     */
    public static boolean isValidGameForCrossGameProgress(String allGamesData, Integer ownerGameId) {
        // allGamesData is an underscore-separated list of colon-separated records, whose first
        // field is a game id and whose seventh field is the id to validate. The first record with
        // the owner's id decides the result. A record with fewer than seven fields, or no matching
        // record, gives false.
        String[] allGamesDataParsed = allGamesData.split("_", -1);
        for (int i = 0; i < allGamesDataParsed.length; i++ ) {
            String[] gameData = allGamesDataParsed[i].split(":", -1);
            String gameId = gameData[0];
            if (gameId.equals(ownerGameId.toString())) {
                String optimizedAdvIdOwnerGame;

                if ( gameData.length < 7 ) {
                    return false;
                }
                optimizedAdvIdOwnerGame = gameData[6];

                return XPromoUtil.isValidXpromoId(optimizedAdvIdOwnerGame);
            }
        }
        return false;
    }

    /**
     * Logs the call and returns quietly on a null intent. Otherwise it starts the activity, and
     * any exception from startActivity reaches the caller.
     */
    public static void safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(Activity p0, Intent p1) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (p1 == null) {
            return;
        }
        p0.startActivity(p1);
    }

    /**
     * Works like the Activity variant but takes a Context; the messaging path uses it with a
     * NEW_TASK intent.
     */
    public static void safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(Context p0, Intent p1) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (p1 == null) {
            return;
        }
        p0.startActivity(p1);
    }
}
