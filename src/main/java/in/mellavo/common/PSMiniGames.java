/*
 * Carries mini-game messages between native Android code, a Flutter module and callbacks named on
 * psMiniGamesObj. Outbound methods split colon-separated parameter strings, build a JSONObject
 * with a route (usually the game name) and an action, and pass its text to
 * FlutterBridge.sendDataToFlutterModule. Inbound, handleDartCall reads a Flutter MethodCall,
 * copies known result fields into a JSONObject and dispatches on the argument a to methods that
 * forward through Util.sendJSCallBack or GameSpecific.sendCallBack. No state is kept between
 * calls; each message is built fresh.
 */
package in.mellavo.common;

import android.util.Log;

import in.mellavo.GameSpecific;
import in.mellavo.Util;
import in.mellavo.common.flutter.FlutterBridge;

import io.flutter.plugin.common.MethodCall;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Arrays;

public class PSMiniGames {

    /**
     * Route values for the JSON messages; ANAGRAM, WORD_SEARCH_FOR_CONTENT and BOGGLE_FOR_CONTENT
     * are the content keys that getContentNameFromGameName maps game names to.
     */
    public static final String PSCONTENT = "PSContent";
    public static final String WORD_SEARCH = "WordSearch";
    public static final String ANAGRAM = "anagram";
    public static final String LETTER_RUSH = "LetterRush";
    public static final String WORD_SEARCH_FOR_CONTENT = "word_search";
    public static final String BOGGLE = "Boggle";
    public static final String BOGGLE_FOR_CONTENT = "boggle";
    public static final String LETTER_HUNT = "LetterHunt";
    public static final String SHOW_TOASTER = "showToaster";
    public static final String LB_LITE = "lbLite";
    public static final String ACTION_FETCH_REQUEST = "fetchRequest";
    public static final String ACTION_REFRESH_REQUEST = "refreshRequest";

    /**
     * Sends a single init message routed to PSContent, with each game in the colon-separated list
     * turned into a key set to 1. For example, LetterRush:WordSearch:Foo yields route PSContent,
     * action init, anagram 1, word_search 1 and Foo 1. The send sits outside the try, so if a put
     * throws, the message still goes out with the keys added before the failure.
     */
    public static void initPSContent(String miniGamesName) {
        Log.d("wordsearch", "PSMiniGames -> control reached on Native side initPSContent");
        // split drops trailing empty fields, but an empty input still returns one empty name,
        // which becomes an empty key set to 1.
        String[] miniGamesNamesArr = miniGamesName.split(":");
        JSONObject miniGameJson = new JSONObject();
        try {
            miniGameJson.put("route",PSCONTENT);
            miniGameJson.put("action","init");
            for(int i =0; i < miniGamesNamesArr.length; i++){
                miniGameJson.put(getContentNameFromGameName(miniGamesNamesArr[i]),1);
            }
        } catch(Exception e) {
            Log.d("wordsearch", "PSMiniGames -> control reached on Native side and calling initPSContent catch");
        }

        FlutterBridge.sendDataToFlutterModule(miniGameJson.toString(), false);
    }

    /**
     * Maps three game names to their content keys (LetterRush to anagram, WordSearch to
     * word_search, Boggle to boggle) and returns any other name unchanged, LetterHunt included. A
     * null argument makes the string switch throw NullPointerException.
     */
    public static String getContentNameFromGameName(String miniGameName){
        switch(miniGameName){
            case LETTER_RUSH:
                miniGameName = ANAGRAM;
                break;
            case WORD_SEARCH:
                miniGameName = WORD_SEARCH_FOR_CONTENT;
                break;
            case BOGGLE:
                miniGameName = BOGGLE_FOR_CONTENT;
                break;
        }
        return miniGameName;
    }


    /**
     * Unlike initPSContent, this sends a separate init message for each game, routed to the game
     * name itself rather than to PSContent; WordSearch:Boggle therefore produces two sends.
     */
    public static void initMiniGames(String miniGamesName){
        Log.d("wordsearch", "PSMiniGames -> control reached on Native side and calling initMiniGames");
        String[] miniGamesNamesArr = miniGamesName.split(":");
        for(int i =0; i < miniGamesNamesArr.length; i++){
            JSONObject miniGameJson = new JSONObject();
            try {
                miniGameJson.put("route",miniGamesNamesArr[i]);
                miniGameJson.put("action","init");
            } catch(Exception e) {
                Log.d("wordsearch", "PSMiniGames -> control reached on Native side and calling initMiniGames catch");
            }

            FlutterBridge.sendDataToFlutterModule(miniGameJson.toString(), false);
        }
    }

    /**
     * Any input without a dash throws ArrayIndexOutOfBoundsException, and a non-numeric second
     * field throws NumberFormatException; neither is caught here, so both reach the caller.
     */
    public static int getRequiredTicketCount(String ticketString){
        String[] infoArr = ticketString.split("-");
        //for SOM-8-4  we get result as 8
        int requiredTicket = Integer.parseInt(infoArr[1]);
        return requiredTicket;
    }

    /**
     * For LetterHunt, the colon-separated fields go through as a JSON array of strings. Every
     * other game expects five positional fields: ticket string, tournament name, coins, event time
     * and ftuePlayDelay. For example, SOM-8-4:Spring:50:3600:2 gives ticketsRequiredToPlay 8,
     * tournamentName Spring, coinsRequiredToPlay 50, eventTime 3600 and ftuePlayDelay 2.
     */
    public static void configData(String gameName, String configDetails){
        Log.d("wordsearch", "PSMiniGames -> control reached on Native side and calling configData "+ configDetails);
        String[] config = configDetails.split(":");
        JSONObject miniGameJson = new JSONObject();
        try {
            miniGameJson.put("route",gameName);
            miniGameJson.put("action","config");
            if (gameName.equals(LETTER_HUNT)){
                miniGameJson.put("config",new JSONArray(Arrays.asList(config)));
            } else {
                // A short or malformed config throws inside the try, and the catch only logs it,
                // so the message is still sent with just the fields set before the failure.
                int requiredTicketCount = getRequiredTicketCount(config[0]);
                miniGameJson.put("ticketsRequiredToPlay",requiredTicketCount);
                miniGameJson.put("tournamentName", config[1]);
                miniGameJson.put("coinsRequiredToPlay", Integer.parseInt(config[2]));
                miniGameJson.put("eventTime", Integer.parseInt(config[3]));
                miniGameJson.put("ftuePlayDelay", Integer.parseInt(config[4]));
            }
        } catch(Exception e) {
            Log.d("wordsearch", "PSMiniGames -> control reached on Native side and calling configData catch");
        }

        FlutterBridge.sendDataToFlutterModule(miniGameJson.toString(), false);
    }

    /**
     * Expects route:icon:curCoins, with icon and coins parsed as ints; for example, Boggle:3:120
     * sends route Boggle, action update_data, icon 3 and curCoins 120.
     */
    public static void sendIconForOutro(String params){
        Log.d("wordsearch", "PSMiniGames -> control reached on Native side and calling sendIconForOutro "+ params);
        String[] outroInformation = params.split(":");
        JSONObject miniGameJson = new JSONObject();
        try {
            miniGameJson.put("route", outroInformation[0]);
            miniGameJson.put("action","update_data");
            miniGameJson.put("icon", Integer.parseInt(outroInformation[1]));
            miniGameJson.put("curCoins", Integer.parseInt(outroInformation[2]));
        } catch(Exception e) {
            Log.d("wordsearch", "PSMiniGames -> control reached on Native side and calling sendIconForOutro catch");
        }

        FlutterBridge.sendDataToFlutterModule(miniGameJson.toString(), false);
    }

    public static void onRewardVideoComplete(String gameName){
        Log.d("wordsearch", "PSMiniGames -> control reached on Native side and calling onRewardVideoComplete");
        JSONObject miniGameJson = new JSONObject();
        try {
            miniGameJson.put("route",gameName);
            miniGameJson.put("action","onreward_complete");
        } catch(Exception e) {
            Log.d("wordsearch", "PSMiniGames -> control reached on Native side and calling sendIconForOutro catch");
        }

        FlutterBridge.sendDataToFlutterModule(miniGameJson.toString(), false);
    }

    /**
     * For games other than LetterHunt, params must hold
     * currentTickets:endTimeStamp:miniEventID:puzzleTheme, while LetterHunt receives the whole
     * params string as info. endTimeStamp goes through Integer.parseInt, so a value above
     * 2147483647 throws, and the message is then sent without endTimeStamp and the fields after
     * it.
     */
    public static void playGame(String gameName, String params){
        Log.d("wordsearch", "PSMiniGames -> control reached on Native side and calling playGame "+ gameName + params);
        JSONObject miniGameJson = new JSONObject();
        String[] gameRelatedInfo = params.split(":");
        try {
            miniGameJson.put("route",gameName);
            miniGameJson.put("action","open");
            if (gameName.equals(LETTER_HUNT)){
                miniGameJson.put("info",params);
            } else {
                miniGameJson.put("currentTickets", Integer.parseInt(gameRelatedInfo[0]));
                miniGameJson.put("endTimeStamp", Integer.parseInt(gameRelatedInfo[1]));
                miniGameJson.put("miniEventID", gameRelatedInfo[2]);
                miniGameJson.put("puzzleTheme", gameRelatedInfo[3]);
            }
        } catch(Exception e) {
            Log.d("wordsearch", "PSMiniGames -> control reached on Native side and calling playGame catch");
        }

        // The banner position is set before the open message goes out; this is the only send in
        // this class that uses the four-argument overload.
        setFlutterBannerPosition(gameName);

        FlutterBridge.sendDataToFlutterModule(miniGameJson.toString(), true, false, false);
    }
    /**
     * Only the first colon-separated field is read. Boolean.parseBoolean returns true only for the
     * text true, in any letter case, so any other text, an empty field included, sends false.
     */
    public static void updatePlayAnotherStatus(String gameName,String params){
        Log.d("wordsearch", "PSMiniGames -> control reached on Native side and calling updatePlayAnotherStatus");
        JSONObject miniGameJson = new JSONObject();
        String[] gameRelatedInfo = params.split(":");
        try {
            miniGameJson.put("route",gameName);
            miniGameJson.put("action","updatePlayAnotherStatus");
            miniGameJson.put("enablePlayAnother", Boolean.parseBoolean(gameRelatedInfo[0]));
        } catch(Exception e) {
            Log.d("wordsearch", "PSMiniGames -> control reached on Native side and calling updatePlayAnotherStatus catch");
        }

        FlutterBridge.sendDataToFlutterModule(miniGameJson.toString(), false);

    }
    /**
     * Fetch and refresh requests are always routed to LetterRush, whatever game is open, and the
     * data string is passed through without parsing.
     */
    public static void sendRequestDataToFlutterForFetch(String data){
        Log.d("wordsearch", "PSMiniGames -> control reached on Native side and sendRequestDataToFlutterForFetch"+ data);
        JSONObject miniGameJson = new JSONObject();
        try {
            miniGameJson.put("route",LETTER_RUSH);
            miniGameJson.put("action", ACTION_FETCH_REQUEST);
            miniGameJson.put("data",data);
        } catch(Exception e) {
            Log.d("wordsearch", "PSMiniGames -> control reached on Native side and calling sendRequestDataToFlutterForFetch catch");
        }
        FlutterBridge.sendDataToFlutterModule(miniGameJson.toString(), false);
    }

    /**
     * Builds the same message as the fetch request under its own action, with refreshEndPoint
     * added.
     */
    public static void sendRequestDataToFlutterForRefresh(String data,String refreshEndPoint){
        Log.d("wordsearch", "PSMiniGames -> control reached on Native side and sendRequestDataToFlutterForRefresh"+ data);
        JSONObject miniGameJson = new JSONObject();
        try {
            miniGameJson.put("route",LETTER_RUSH);
            miniGameJson.put("action", ACTION_REFRESH_REQUEST);
            miniGameJson.put("data",data);
            miniGameJson.put("refreshEndPoint",refreshEndPoint);
        } catch(Exception e) {
            Log.d("wordsearch", "PSMiniGames -> control reached on Native side and calling sendRequestDataToFlutterForRefresh catch");
        }
        FlutterBridge.sendDataToFlutterModule(miniGameJson.toString(), false);
    }

    /**
     * Passes data through as a string under the game's route, with the lbLite action.
     */
    public static void checkAndShowLBLiteOnFlutter(String gameName, String data){
        Log.d("wordsearch", "PSMiniGames -> control reached on Native side and checkAndShowLBLiteOnFlutter"+ data);
        JSONObject miniGameJson = new JSONObject();
        try {
            miniGameJson.put("route",gameName);
            miniGameJson.put("action", LB_LITE);
            miniGameJson.put("data",data);
        } catch(Exception e) {
            Log.d("wordsearch", "PSMiniGames -> control reached on Native side and calling checkAndShowLBLiteOnFlutter catch");
        }
        FlutterBridge.sendDataToFlutterModule(miniGameJson.toString(), false);
    }

    /**
     * Passes data through as a string under the game's route, with the showToaster action.
     */
    public static void showTicketGrantToasterOnFlutter(String gameName, String data){
        Log.d("wordsearch", "PSMiniGames -> control reached on Native side and showTicketGrantToasterOnFlutter"+ data);
        JSONObject miniGameJson = new JSONObject();
        try {
            miniGameJson.put("route",gameName);
            miniGameJson.put("action", SHOW_TOASTER);
            miniGameJson.put("data",data);
        } catch(Exception e) {
            Log.d("wordsearch", "PSMiniGames -> control reached on Native side and calling showTicketGrantToasterOnFlutter catch");
        }
        FlutterBridge.sendDataToFlutterModule(miniGameJson.toString(), false);
    }

    /**
     * From here on, the direction reverses: each method forwards an event through
     * Util.sendJSCallBack, naming a psMiniGamesObj function and passing one string argument.
     */
    public static void handleMiniGamesData(JSONObject jObj){
        Log.i("wordsearch","PSMiniGames -> control reached on Native side and calling handleMiniGamesData");
        Util.sendJSCallBack("psMiniGamesObj.handleMiniGamesData", jObj.toString());
    }

    public static void closeGame(JSONObject jObj){
        Log.i("wordsearch","PSMiniGames -> control reached on Native side and calling closeGame");
        Util.sendJSCallBack("psMiniGamesObj.closeGame", jObj.toString());
    }

    public static void startRewardedVideo( String gameName) {
        Log.i("wordsearch","PSMiniGames -> control reached on Native side and calling startRewardedVideo");
        Util.sendJSCallBack("psMiniGamesObj.startRewardedVideo", gameName);
    }

    public static void initComplete(String gameName) {
        Util.sendJSCallBack("psMiniGamesObj.miniGameInitComplete", gameName);
    }

    /**
     * Carries no payload, so an empty string is passed as the argument; the next two methods do
     * the same.
     */
    public static void updatePSContentCheckAndDownloadStatus(){
        Util.sendJSCallBack("psMiniGamesObj.updatePSContentCheckAndDownloadStatus", "");
    }

    public static void onPlayAnotherAction(){
        Util.sendJSCallBack("psMiniGamesObj.onPlayAnotherAction", "");
    }
    public static void playInterstitial() {
        Util.sendJSCallBack("psMiniGamesObj.playInterstitial", "");
    }

    /**
     * Doubles every backslash before forwarding, so a payload holding a\b is sent as a\\b. Only
     * the send sits inside the try, so a null params throws from replace and is not caught.
     */
    public static void respHandler(String params){
        String escapedParams = params.replace("\\","\\\\");
        Log.d("wordsearch", "PSMiniGames -> control reached on Native side and calling respHandler "+ escapedParams);
        try{
            Util.sendJSCallBack("psMiniGamesObj.respHandler", escapedParams);
        } catch(Exception e){
            Log.d("wordsearch", "PSMiniGames -> control reached on Native side and calling respHandler catch " + e.toString());
        }

    }

    /**
     * Copies each of the nine optional result fields the call carries into one JSONObject, then
     * dispatches on argument a; only handleMiniGamesData, objectRevealed, assetsDownloaded and
     * closeGame use that object. Whenever the method returns, it returns true, whatever the
     * action.
     */
    public static boolean handleDartCall(MethodCall call) {
        boolean result = true;

        String action = call.argument("a");
        JSONObject jObj = new JSONObject();

        try {
            // A failed put is swallowed by the empty catch below, so dispatch still runs with the
            // fields copied so far.
            if (call.hasArgument("eventType")) {
                jObj.put("eventType", call.argument("eventType"));
            }
            if (call.hasArgument("ticketsLeft")) {
                jObj.put("ticketsLeft", call.argument("ticketsLeft"));
            }
            if (call.hasArgument("score")) {
                jObj.put("score", call.argument("score"));
            }
            if (call.hasArgument("wordsSolved")) {
                jObj.put("wordsSolved", call.argument("wordsSolved"));
            }
            if (call.hasArgument("longestWordFound")) {
                jObj.put("longestWordFound", call.argument("longestWordFound"));
            }
            if (call.hasArgument("invalidWordsCount")) {
                jObj.put("invalidWordsCount", call.argument("invalidWordsCount"));
            }

            if (call.hasArgument("objectIndex")) {
                jObj.put("objectIndex", call.argument("objectIndex"));
            }
            if (call.hasArgument("objectsRevealedInSceneCount")) {
                jObj.put("objectsRevealedInSceneCount", call.argument("objectsRevealedInSceneCount"));
            }
            if (call.hasArgument("objectsRevealedInStageCount")) {
                jObj.put("objectsRevealedInStageCount", call.argument("objectsRevealedInStageCount"));
            }
        } catch (Exception e) {

        }
        // A missing a argument gives null here, and the string switch then throws
        // NullPointerException; an unknown action falls to default and still returns true.
        switch (action) {
            case "handleMiniGamesData":
                handleMiniGamesData(jObj);
                break;
            case "initComplete":
                initComplete(call.argument("gameName"));
                break;
            case "updatePSContentCheckAndDownloadStatus":
                updatePSContentCheckAndDownloadStatus();
                break;
            case "objectRevealed":
                // The two LetterHunt events go through GameSpecific.sendCallBack instead of
                // Util.sendJSCallBack.
                GameSpecific.sendCallBack("psMiniGamesObj.letterHuntObjectRevealed", jObj.toString());
                break;
            case "assetsDownloaded":
                GameSpecific.sendCallBack("psMiniGamesObj.letterHuntAssetsDownloaded", jObj.toString());
                break;
            case "startRewardedVideo":
                // Passes call.method, the name Flutter invoked on the channel, rather than a
                // gameName argument as initComplete does.
                startRewardedVideo(call.method);
                break;
            case "onPlayAnotherAction":
                onPlayAnotherAction();
                break;
            case "playInterstitial":
                playInterstitial();
                break;
            case "closeGame":
                closeGame(jObj);
                break;
            case "respHandler":
                // resp is read only for this action; a missing resp yields null, and respHandler
                // then throws from replace.
                String data = call.argument("resp");
                respHandler(data);
                break;
            default:
                break;

        }
        return result;
    }

    /**
     * LetterRush, WordSearch and Boggle pass true to setFlutterBannerPositionTop; every other
     * game, LetterHunt included, passes false.
     */
    public static void setFlutterBannerPosition(String gameName){
        boolean position;
        switch (gameName){
            case LETTER_RUSH:
                position = true;
                break;
            case WORD_SEARCH:
                position = true;
                break;
            case BOGGLE:
                position = true;
                break;
            default:
                position = false;
        }
        FlutterBridge.setFlutterBannerPositionTop(position);
    }

    /**
     * Unlike the LetterHunt branch of configData, this puts the config as one raw string rather
     * than splitting it into an array. The send sits inside the try, so if anything throws,
     * nothing is sent and the failure is not logged.
     */
    public static void initLetterHunt(String data){
        try {
            JSONObject miniGameJson = new JSONObject();
            miniGameJson.put("route",LETTER_HUNT);
            miniGameJson.put("action","init");
            miniGameJson.put("config",data);
            Log.d("wordsearch", "initLetterHunt init call ");

            FlutterBridge.sendDataToFlutterModule(miniGameJson.toString(), false);
        } catch(Exception e){

        }
    }

    /**
     * Sends a message the caller has already built, as is, with no route or action added.
     */
    public static void passMinigamesDataToFlutter(String data, boolean isActivity){
        FlutterBridge.sendDataToFlutterModule(data, isActivity);
    }
}
