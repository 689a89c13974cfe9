/*
 * Builds the collapsed and expanded RemoteViews for a custom notification and holds the text,
 * count, colour and large icon that a notification builder reads back through getters. The
 * constructor resolves the app name, the large-icon bitmap and the layout ids from resources. On
 * Android S (API 31) and above it uses a different expanded layout. Each build call returns a
 * fresh RemoteViews filled with the icon ids held in the fields.
 */
package in.mellavo;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.widget.RemoteViews;

import in.mellavo.wordsearch.R;

class NotificationLayouts {
    Context context;
    Resources resources;
    String appName;
    /**
     * The constructor sets only colorId and appIcon. The close, previous, play and next ids have
     * no setters and stay 0 unless package code assigns them directly.
     */
    int colorId, appIcon, closeIcon, prevIcon, playIcon, nextIcon;
    int count;

    String content, title;
    int collapsedLayout, expandedLayout;
    Bitmap largeIcon;

    public NotificationLayouts(Context context) {
        this.context = context;
        this.resources = context.getResources();
        this.appName = context.getResources().getString(2131886323);
        this.largeIcon = BitmapFactory.decodeResource(resources, 2131231223);
        this.colorId = 2131689475;
        this.appIcon = 2131231221;
        this.collapsedLayout = 2131558462;
        this.expandedLayout = 2131558463;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // use new android layouts
            this.expandedLayout = 2131558464;
        }
    }

    /**
     * The collapsed view gets play, previous, next and the app icon. The expanded view below swaps
     * next for close, and the two layouts use different view ids.
     */
    public RemoteViews buildCollapsedViews() {
        RemoteViews collapsed = new RemoteViews(this.context.getPackageName(),this.collapsedLayout);
        collapsed.setImageViewResource(R.id.notification_play_icon_c, this.playIcon);
        collapsed.setImageViewResource(R.id.notification_previous_icon_c, this.prevIcon);
        collapsed.setImageViewResource(R.id.notification_next_icon_c, this.nextIcon);
        collapsed.setImageViewResource(R.id.notification_app_icon_c,this.appIcon);
        return collapsed;
    }

    public RemoteViews buildExpandedViews() {
        RemoteViews expanded = new RemoteViews(this.context.getPackageName(),this.expandedLayout);
        expanded.setImageViewResource(R.id.notification_play_icon_e, this.playIcon);
        expanded.setImageViewResource(R.id.notification_previous_icon_e, this.prevIcon);
        expanded.setImageViewResource(R.id.notification_close_icon_e, this.closeIcon);
        expanded.setImageViewResource(R.id.notification_app_icon_e,this.appIcon);
        return expanded;
    }

    public Bitmap getLargeIcon() {
        return largeIcon;
    }

    public String getContent() {
        return content;
    }

    public String getTitle() {
        return title;
    }

    public int getCount() {
        return count;
    }

    public int getColorId() {
        return colorId;
    }

    public String getAppName() {
        return appName;
    }



    /**
     * Title, content and count have no defaults from the constructor and stay null or 0 until
     * these setters run.
     */
    public void setContent(String content) {
        this.content = content;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }
}
