package audioads;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the audio-ad network's SDK (an ad service, not rebuilt). It keeps the consent and
 * the activity state it is told, and plays an audio ad of a fixed length: displayed, then closed.
 * An ad plays only while the activity is resumed and no other ad plays.
 */
public class AudioAdsManager {
    public interface Listener {
        void onAdDisplayed(String placement);

        void onAdClosed(String placement);
    }

    public static final long AD_LENGTH_MS = 15000;
    private static final AudioAdsManager INSTANCE = new AudioAdsManager();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Listener listener;
    private boolean consent;
    private boolean resumed;
    private boolean playing;

    public static AudioAdsManager getInstance() {
        return INSTANCE;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setConsent(boolean consent) {
        this.consent = consent;
    }

    // Test hook.
    public boolean hasConsent() {
        return consent;
    }

    public void onActivityStateChange(boolean isResume) {
        resumed = isResume;
    }

    public boolean showAd(String placement) {
        if (!resumed || playing) {
            return false;
        }
        playing = true;
        handler.post(() -> listener.onAdDisplayed(placement));
        handler.postDelayed(() -> {
            playing = false;
            listener.onAdClosed(placement);
        }, AD_LENGTH_MS);
        return true;
    }
}
