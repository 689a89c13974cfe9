/*
 * Builds the expanded and collapsed custom layouts for the daily challenge notification. It fills
 * each image slot from values held by the parent params object and, when the tracking name is
 * "daily_challenge_1", writes today's day of month as the icon text.
 */
package in.mellavo;

import android.content.Context;
import android.os.Build;
import android.widget.RemoteViews;

import in.mellavo.wordsearch.R;

import java.util.Calendar;

class DCNotificationParams extends NotificationParams {
  public DCNotificationParams(Context context) {
    super(context);
    bigViewResource = R.layout.dc_notif_large;
    smallViewResource = R.layout.dc_notif_small;
    // Android 12 (API 31) and later get a separate collapsed layout; the expanded layout is the
    // same on every version.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      smallViewResource = R.layout.dc_notif_small_android12;
    }
  }


  @Override
  public RemoteViews generateBigView() {
    RemoteViews remoteLargeView =
            new RemoteViews(context.getPackageName(), bigViewResource);
    remoteLargeView.setImageViewResource(R.id.notif_large_bg,
            background);
    remoteLargeView.setImageViewResource(R.id.notif_large_icon,
            iconResource);
    remoteLargeView.setImageViewResource(R.id.notif_large_text,
            largeTextImage);
    remoteLargeView.setImageViewResource(R.id.notif_large_cta,
            ctaIcon);
    // Calendar.getInstance uses the device's default time zone, so the number shown is the local
    // day, e.g. 7 on the 7th of any month.
    Calendar calendar = Calendar.getInstance();
    // notifTrackingName must be non-null here because equals is called on it; any other name sets
    // the text to an empty string.
    if (notifTrackingName.equals("daily_challenge_1")) {
      remoteLargeView.setTextViewText(R.id.notif_large_icon_text, "" + calendar.get(Calendar.DAY_OF_MONTH));
    }
    else {
      remoteLargeView.setTextViewText(R.id.notif_large_icon_text, "");
    }
    return remoteLargeView;
  }

  @Override
  public RemoteViews generateSmallView() {
    // Same steps as generateBigView, but with the small layout and smallTextImage in place of
    // largeTextImage.
    RemoteViews remoteSmallView =
            new RemoteViews(context.getPackageName(), smallViewResource);
    remoteSmallView.setImageViewResource(R.id.notif_small_bg,
            background);
    remoteSmallView.setImageViewResource(R.id.notif_small_icon,
            iconResource);
    remoteSmallView.setImageViewResource(R.id.notif_small_text,
            smallTextImage);
    remoteSmallView.setImageViewResource(R.id.notif_small_cta,
            ctaIcon);
    Calendar calendar = Calendar.getInstance();
    if (notifTrackingName.equals("daily_challenge_1")) {
      remoteSmallView.setTextViewText(R.id.notif_large_icon_text, "" + calendar.get(Calendar.DAY_OF_MONTH));
    }
    else {
      remoteSmallView.setTextViewText(R.id.notif_large_icon_text, "");
    }
    return remoteSmallView;
  }
}
