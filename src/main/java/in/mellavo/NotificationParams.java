/*
 * Holds the text, bitmap and resource ids for one custom notification and turns them into
 * RemoteViews for its expanded and collapsed layouts. The constructor fills defaults from app
 * resources: the title, large icon, small icon, call-to-action image and both layouts, with a
 * separate collapsed layout on Android 12 and later. Callers override fields through the setters
 * before calling generateBigView or generateSmallView. Both methods create new RemoteViews from
 * the current field values on every call.
 */
package in.mellavo;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.widget.RemoteViews;

import in.mellavo.wordsearch.R;

class NotificationParams {
    String message, title, notifTrackingName;
    /**
     * background, iconResource and the two text images have no default and stay 0 until their
     * setters run. ctaIcon and both layout ids are set by the constructor.
     */
    int background, iconResource, largeTextImage, smallTextImage, ctaIcon, bigViewResource, smallViewResource;
    Resources resources;

    Bitmap largeIcon;
    int smallIconResource;
    Context context;
    int notifType;

    public NotificationParams(Context context) {
        this.context = context;
        resources = context.getResources();

        // Reads the title from the game_name string resource. Callers can replace it with
        // setTitle.
        title = context.getResources().getString(R.string.game_name);
        largeIcon = BitmapFactory.decodeResource(this.resources, R.drawable.notif_wordlogo);
        smallIconResource = R.mipmap.icon_notif;
        ctaIcon = R.drawable.notif_cta_play_now;
        bigViewResource = R.layout.generic_notif_large;
        smallViewResource = R.layout.generic_notif_small;
        // From Android 12 (API S) the collapsed view uses its own layout. A later
        // setSmallViewResource call still overrides this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            smallViewResource = R.layout.generic_notif_small_android12;
        }
    }

    public String getNotifTrackingName() {
        return notifTrackingName;
    }

    public void setNotifTrackingName(String name) {
        notifTrackingName = name;
    }

    public int getNotifType() {
        return notifType;
    }

    public void setNotifType(int type) {
        notifType = type;
    }

    public Bitmap getLargeIcon() {
        return largeIcon;
    }

    public void setLargeIcon(Bitmap largeIcon) {
        this.largeIcon = largeIcon;
    }

    /**
     * Decodes the bitmap right away from the stored Resources, replacing any bitmap set earlier.
     */
    public void setLargeIcon(int resId) {
        largeIcon = BitmapFactory.decodeResource(resources, resId);
    }

    public int getSmallIconResource() {
        return smallIconResource;
    }

    public void setSmallIconResource(int smallIconResource) {
        this.smallIconResource = smallIconResource;
    }

    public void setCTAIcon(int CTAIcon) {
        this.ctaIcon = CTAIcon;
    }

    public void setIconResource(int icon) {
        iconResource = icon;
    }

    public void setLargeTextImage(int textImage) {
        largeTextImage = textImage;
    }

    public void setSmallTextImage(int textImage) {
        smallTextImage = textImage;
    }

    public void setBackground(int background) {
        this.background = background;
    }

    public void setBigViewResource(int resourceID) {
        bigViewResource = resourceID;
    }

    public void setSmallViewResource(int resourceID) {
        smallViewResource = resourceID;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Fills the four image slots of the expanded layout: background, icon, large text image and
     * call to action. Title and message are not applied to these views.
     */
    public RemoteViews generateBigView() {
        RemoteViews customNotifBigView = new RemoteViews(context.getPackageName(), bigViewResource);
        customNotifBigView.setImageViewResource(R.id.notif_large_bg, background);
        customNotifBigView.setImageViewResource(R.id.notif_large_icon, iconResource);
        customNotifBigView.setImageViewResource(R.id.notif_large_text, largeTextImage);
        customNotifBigView.setImageViewResource(R.id.notif_large_cta, ctaIcon);
        return customNotifBigView;
    }

    /**
     * Same as generateBigView but for the collapsed layout, using smallTextImage in place of
     * largeTextImage.
     */
    public RemoteViews generateSmallView() {
        RemoteViews customNotifSmallView = new RemoteViews(context.getPackageName(), smallViewResource);
        customNotifSmallView.setImageViewResource(R.id.notif_small_bg, background);
        customNotifSmallView.setImageViewResource(R.id.notif_small_icon, iconResource);
        customNotifSmallView.setImageViewResource(R.id.notif_small_text, smallTextImage);
        customNotifSmallView.setImageViewResource(R.id.notif_small_cta, ctaIcon);
        return customNotifSmallView;
    }
}
