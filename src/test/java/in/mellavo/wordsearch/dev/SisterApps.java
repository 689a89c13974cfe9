/*
 * Registers a sister game with Robolectric's package manager: a package whose single exported
 * provider has authority <package>.PROVIDER, plus a MainActivity answering MAIN/LAUNCHER. It then
 * creates the provider and returns it so the caller can fill it.
 */
package in.mellavo.wordsearch.dev;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import sister.SisterGameProvider;

/**
 * Puts a sister game on the Robolectric device: its package, a launcher activity and its provider
 * content://<package>.PROVIDER (the stand-in {@link SisterGameProvider}).
 */
public final class SisterApps {
    private SisterApps() {
    }

    public static SisterGameProvider install(String packageName) {
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ProviderInfo provider = new ProviderInfo();
        provider.packageName = packageName;
        // Every sister game uses the SisterGameProvider class; only the package and authority tell
        // them apart.
        provider.name = SisterGameProvider.class.getName();
        provider.authority = packageName + ".PROVIDER";
        provider.exported = true;
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // Provider and package share one ApplicationInfo, so both report the same package.
        provider.applicationInfo = info.applicationInfo;
        info.providers = new ProviderInfo[] {provider};
        packageManager.installPackage(info);

        ComponentName launcher = new ComponentName(packageName, packageName + ".MainActivity");
        packageManager.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // The MAIN/LAUNCHER filter lets launcher-intent lookups find the package.
        packageManager.addIntentFilterForActivity(launcher, filter);
        // Installing only describes the provider; create(provider) makes an instance attached to
        // that authority, so resolver queries reach the returned object.
        return Robolectric.buildContentProvider(SisterGameProvider.class).create(provider).get();
    }
}
