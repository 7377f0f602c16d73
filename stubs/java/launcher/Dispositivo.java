// Stand-in for the device's part of starting the app (part of stubs/): what Android does before the
// launcher Activity runs, here under Robolectric. Used by the tests and by stubs/start.sh.
package launcher;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.BatteryManager;
import android.provider.Settings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public final class Dispositivo {
    private Dispositivo() {
    }

    /** Creates the content providers that the manifest declares, as the system does at process start. */
    @SuppressWarnings("unchecked")
    public static void iniciaProveedores() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ProviderInfo[] providers = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        if (providers == null) return;
        for (ProviderInfo info : providers) {
            Robolectric.setupContentProvider((Class<? extends ContentProvider>) Class.forName(info.name), info.authority);
        }
    }

    /** What the system always holds: the device's ANDROID_ID and the sticky battery state. */
    @SuppressWarnings("deprecation")
    public static void iniciaSistema() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
    }

    /** Starts the launcher Activity that the manifest names, after the providers. */
    public static <T extends Activity> ActivityController<T> arranca(Class<T> launcher) throws Exception {
        iniciaSistema();
        iniciaProveedores();
        return Robolectric.buildActivity(launcher).setup();
    }
}
