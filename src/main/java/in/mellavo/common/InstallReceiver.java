/*
 * Install broadcast receiver that hands the received intent to the Adjust SDK's referrer receiver
 * and logs any failure.
 */
package in.mellavo.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.adjust.sdk.AdjustReferrerReceiver;

public class InstallReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// call the Adjust broadcast receiver instance to run the referrer info gathering
		try {
			// A new Adjust receiver is created for each broadcast and called directly with the
			// same context and intent.
			AdjustReferrerReceiver installTracker = new com.adjust.sdk.AdjustReferrerReceiver();
			installTracker.onReceive(context, intent);
		} catch (Exception e) {
			Log.i("wordsearch", "Failed to send install tracking to Adjust");
			Analytics.logException(e);
		}

	}
}
