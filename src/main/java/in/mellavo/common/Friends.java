/*
 * Holds three friend lists (playing, invitable and ps) in one lazily created shared instance,
 * together with their update timestamps and invite counters, and stores them all as a single JSON
 * object in local storage. get() builds the instance and loads the stored data. Each update method
 * reloads storage, replaces one list and saves the whole object back. Playing and invitable lists
 * are fetched in a chain: attemptUpdate requests playing friends, updatePlayingFriends then
 * requests invitable friends, and updateInvitableFriends stamps lastUpdate. Ps friends have their
 * own timestamp and arrive through respHandler.
 */
package in.mellavo.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import in.mellavo.GameSpecific;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Keeps the playing, invitable and ps friend lists and persists them to local storage.
public class Friends {
    private static Context context = null;
    public static Controller friendsController = null;


    /**
     * The single shared instance. reset, respHandler and downloadTopKInvitableFriends dereference
     * it without creating it, so get() or one of the attempt/update methods must have run first.
     */
    private static Friends friends = null;
    // Friends storage.
    private JSONArray invitableFriends = new JSONArray();
    private JSONArray playingFriends = new JSONArray();
    private JSONArray psFriends = new JSONArray();
    /**
     * Set only when the invitable list, the second step of the chain, is saved. Its starting value
     * of 0 makes the first attemptUpdate pass the 86400 threshold for any larger current
     * timestamp.
     */
    private long lastUpdate = 0;
    /**
     * Ps counterpart of lastUpdate, set only by a successful "sync" response in respHandler.
     */
    private long lastPsUpdate = 0;

    /**
     * These three are only loaded, saved and zeroed by reset in the code here; they travel with
     * the friend lists in the same stored object.
     */
    private int lastReqTo = 0;
    private int lastInviteTo = 0;
    private JSONObject sentAtMap = new JSONObject();

    /**
     * Private, so every instance comes from get().
     */
    private Friends() {

    }
    /**
     * Assigns the field before calling load(), because load's fallback path calls friends.save(),
     * which needs the field to be set.
     */
    public static Friends get() throws Exception {
        if (friends == null) {
            friends = new Friends();
            friends.load();
        }
        return friends;
    }

    public static void setContext(Context ctx){
        context = ctx;
    }


    /**
     * Reads all eight keys in order. The first missing key or parse error stops the reading:
     * fields read before it keep the stored values, the rest keep their current ones, and save()
     * then writes that mix back. Returns true only when every key was read.
     */
    private boolean load() {
        try {
            String friendsData = GameSpecific.loadFromLocalStorage("");
            JSONObject friendsObj = new JSONObject(friendsData);
            playingFriends = friendsObj.getJSONArray("playingFriends");
            invitableFriends = friendsObj.getJSONArray("invitableFriends");
            lastUpdate = friendsObj.getLong("lastUpdate");
            lastReqTo = friendsObj.getInt("lastReqTo");
            lastInviteTo = friendsObj.getInt("lastInviteTo");
            sentAtMap = friendsObj.getJSONObject("sentAtMap");
            psFriends = friendsObj.getJSONArray("psFriends");
            lastPsUpdate = friendsObj.getLong("lastPsUpdate");
            return true;
        } catch (Exception e) {
            // most likely nothing stored yet; write the defaults.
            friends.save();
            Log.i("wordsearch","Exception when reading friends data.");
            return false;
        }
    }

    /**
     * Serialises the shared instance's fields, not this, so it always writes the singleton's
     * state. Returns false and logs the error if building the object or writing it fails.
     */
    public boolean save() {
        JSONObject friendsObj = new JSONObject();
        try {
            friendsObj.put("playingFriends", friends.playingFriends);
            friendsObj.put("invitableFriends", friends.invitableFriends);
            friendsObj.put("psFriends", friends.psFriends);
            friendsObj.put("lastUpdate", friends.lastUpdate);
            friendsObj.put("lastPsUpdate", friends.lastPsUpdate);
            friendsObj.put("lastReqTo", friends.lastReqTo);
            friendsObj.put("lastInviteTo", friends.lastInviteTo);
            friendsObj.put("sentAtMap", friends.sentAtMap);
            GameSpecific.saveToLocalStorage("", friendsObj.toString());
            return true;
        } catch(Exception e) {
            Analytics.logException(e);
            return false;
        }
    }

    public static void attemptUpdate() {
        if (friends == null) {
            try {
                friends = Friends.get();
            } catch (Exception e) {
                Analytics.logException(e);
                return;
            }
        }
        Log.i("wordsearch","DEBUG:: Friends.java attemptUpdate Attempting friend list update");
        long curTimestamp = PSUtil.getCurrentTimestamp();
        // Example: lastUpdate 1000 and current timestamp 87000 gives 86000, which is not above
        // 86400, so no fetch happens. At 87401 the difference passes and the chain starts.
        boolean timeThresholdMet = (curTimestamp - friends.lastUpdate) > 86400;
        if (timeThresholdMet) {
            FacebookWrapper.getPlayingFriends();
            // invitable friends are fetched after the playing friends arrive (see updatePlayingFriends).

        } else {
            Log.i("wordsearch","DEBUG:: Unable to fetch friends right now "+friends.lastUpdate);
        }
        // separate update for ps friends.
        attemptPsFriendsUpdate();
    }

    public static void attemptPsFriendsUpdate() {
    // Similar to attemptUpdate, but for ps friends.
        if (friends == null) {
            try {
                friends = Friends.get();
            } catch (Exception e) {
                Analytics.logException(e);
                return;
            }
        }
        Log.i("wordsearch","DEBUG:: Friends.java attemptPsFriendsUpdate Attempting PS friends update");
        long curTimestamp = PSUtil.getCurrentTimestamp();
        boolean timeThresholdMet = (curTimestamp - friends.lastPsUpdate) > 86400;
        if (timeThresholdMet) {
            syncPsFriends();
        } else {
            Log.i("wordsearch","DEBUG:: Unable to fetch friends right now ");
        }
    }

    /**
     * Clears memory only and never saves. The update methods call load() before they change
     * anything, so the stored values come back unless save() is called after the reset.
     */
    public static void reset(){
        Log.d("wordsearch","DEBUG:: reset friends called");
        friends.invitableFriends = new JSONArray();
        friends.playingFriends = new JSONArray();
        friends.psFriends = new JSONArray();
        friends.lastUpdate = 0;
        friends.lastPsUpdate = 0;
        friends.lastReqTo = 0;
        friends.lastInviteTo = 0;
        friends.sentAtMap = new JSONObject();
    }

    /**
     * Callback for the playing-friends fetch. It reloads storage first so the in-memory state
     * matches what is stored, replaces only playingFriends from the response's "data" array,
     * saves, and then starts the invitable fetch. lastUpdate is left alone here, so if the chain
     * stops at this point the next attemptUpdate tries again.
     */
    public static void updatePlayingFriends(JSONObject friendsData) {
        try {
            if (friends == null) {
                try {
                    friends = get();
                } catch (Exception e) {
                    Analytics.logException(e);
                    return;
                }
            }
            friends.load();
            friends.playingFriends = friendsData.getJSONArray("data");
            friends.save();
            FacebookWrapper.getInvitableFriends();
        } catch (Exception e) {
            Analytics.logException(e);
        }
    }

    public static void updateInvitableFriends(JSONObject friendsData) {
        try {
            if (friends == null) {
                friends = get();
            }
            if (friends == null) {
                return;
            }

            friends.load();
            friends.invitableFriends = friendsData.getJSONArray("data");
            Log.i("wordsearch","Invitable friends:"+friends.invitableFriends.length());
            // Stamping happens here, after both lists are in, so the 86400 threshold counts from a
            // complete fetch.
            friends.lastUpdate = PSUtil.getCurrentTimestamp();
            // the lastUpdate value is only updated after both lists are fetched one after the other
            friends.save();
            Log.i("wordsearch","DEBUG:: Friends fetched:"+friends.invitableFriends.length()+";"+friends.playingFriends.length());

        } catch (Exception e) {
            Analytics.logException(e);
        }
    }

    /**
     * Returns an index in 0..10 (range bounds as PSUtil defines them), reset to 0 when it exceeds
     * the list length. Example: with 4 friends, a roll of 7 gives 0 and a roll of 3 gives 3. A
     * roll equal to the length is kept.
     */
    public static int getRandomInvitableIndex () {
        // error codes are propagated to the caller: -2 no friends object, -3 no invitable friends.
        if (Friends.friends == null) {

            return -2;
        }

        int numFriends = friends.invitableFriends.length();
        if (numFriends == 0) {
            return -3;
        }


        int rand = PSUtil.getRandomIntInRange(0,10);
        if (rand > numFriends) {
            rand = 0;
        }
        return rand;
    }
    /**
     * Fills images and imgNames with numNeeded consecutive entries, each step wrapping at 10 or at
     * the list end. The caller must size both arrays to at least numNeeded. Returns the last index
     * used, a negative code from getRandomInvitableIndex, -4 when a picture file can't be decoded
     * (earlier slots stay filled), or -1 after an exception.
     */
    public static int getRandomInvitable (Bitmap[] images, String[] imgNames, int numNeeded){
        int randIndex = Friends.getRandomInvitableIndex();
        if ((randIndex != -1) && (randIndex != -2) && (randIndex != -3)){
            String tmpName;
            int numFriends = Friends.friends.invitableFriends.length();
            for (int ix=0; ix<numNeeded; ix++) {
                try {
                    // next builds on the randIndex updated in the previous step. Example: start 3,
                    // 4 friends, 3 needed: step 0 gives 3, step 1 gives 4, which is not below 4,
                    // so 0, and step 2 gives (0+2)%10 = 2.
                    int next = (randIndex+ix) % 10;
                    if (next < numFriends) {
                        randIndex = next;
                    } else {
                        // we need to get the first one in that case, so keeping next = 0;
                        randIndex = 0;
                    }
                    tmpName = Friends.friends.invitableFriends.getJSONObject(randIndex).getString("name");
                    imgNames[ix] = tmpName;
                    // the picture was downloaded into the files dir under the friend's name.
                    String path = PSUtil.getFilesDirPath()+"/"+imgNames[ix]+".jpg";
                    // decodeFile returns null for a missing or unreadable file, which is why the
                    // null check follows.
                    images[ix] = BitmapFactory.decodeFile(path);
                    if (images[ix] == null) {
                        return -4;
                    }
                } catch (Exception e) {
                        randIndex = -1;
                        Analytics.logException(e);
                        break;
                }
            }
        }
        return randIndex;
    }

    /**
     * Loads the user, logging any failure, then reads fbAccessToken, refId and fbid from the base
     * map and logs when any of them is empty.
     */
    public static void syncPsFriends(){
        // uses fbid & fbAccessToken from user.
        Log.i("wordsearch","Attempting to sync ps friends");
        try {
            User.get();
        } catch (Exception e) {
            Analytics.logException(e);
        }
        HashMap<String, String> map = User.getBaseMap();
        // check if non validity conditions are met.
        if (map.get("fbAccessToken").equals("") || map.get("refId").equals("") || map.get("fbid").equals("")) {
            Log.i("wordsearch","Not yet ready to fetch ps friends");
        }
    }


    /**
     * Handles only "sync" responses with a true status. Any other message type or a failed status
     * leaves the stored ps list and lastPsUpdate unchanged.
     */
    public static void respHandler(String msgType, JSONObject response, boolean status) {
        if (msgType.equals("sync")) {
            // update only once the response is succesful.
            if (status == false) {
                return;
            }
            try {
                // "psfriends" holds a JSON string, not an object, so it is parsed a second time
                // before "Friends" is read.
                String psFriendsStr = response.getString("psfriends");
                JSONObject psFriendsObj = new JSONObject(psFriendsStr);
                friends.psFriends = psFriendsObj.getJSONArray("Friends");
                friends.lastPsUpdate = PSUtil.getCurrentTimestamp();
                friends.save();
            } catch (Exception e) {
                Analytics.logException(e);
            }
        }
    }

    /**
     * k must not exceed the invitable list length, otherwise getJSONObject throws JSONException to
     * the caller. downloadString accumulates "url,name.jpg;" entries, so the call for friend ix
     * receives all entries from 0 to ix. The pictures are named by friend name, which matches the
     * path getRandomInvitable reads.
     */
    public static void downloadTopKInvitableFriends(int k) throws JSONException {
        Log.d("wordsearch","starting download top k friends");
        String downloadString = "";
        for (int ix=0; ix<k; ix++) {
            JSONObject obj = friends.invitableFriends.getJSONObject(ix);
            String url = obj.getJSONObject("picture").getJSONObject("data").getString("url");
            downloadString += url+","+obj.getString("name")+".jpg;";
            GameSpecific.downloadFile(obj.getString("name"),downloadString,"","","");
        }
        Log.d("wordsearch","downloading invitable friends "+downloadString);


    }

    /**
     * Builds a 200x200 profile-picture request for the given id and appends the wrapper's current
     * access token.
     */
    public String getFbPicUrl(String fbid) {
        String accessToken = FacebookWrapper.getAccessToken();
        return "https://graph.facebook.com/"+fbid+"/picture?type=normal&width=200&height=200&access_token="+accessToken;
    }

}
