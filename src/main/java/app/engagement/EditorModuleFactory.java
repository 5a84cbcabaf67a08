/*
 * Builds the editor module from the running client. It reads the app's version name, which stays
 * null if the package lookup fails, and the screen density. It wires in the client's logger, key,
 * callbacks and UI delegate, then applies the initial settings so the enabled flag and editor
 * address exist before any link arrives.
 */
package app.engagement;

import android.content.Context;
import android.content.pm.PackageManager;

import com.gainsight.px.mobile.GainsightPX;

public final class EditorModuleFactory implements Module.ModuleFactory {

    @Override
    public Module create(ProjectSettings config, GainsightPX gainsight, ModuleContext context) {
        final Context host = gainsight.getApplication();
        String appVersion = null;
        try {
            appVersion = host.getPackageManager().getPackageInfo(host.getPackageName(), PackageManager.GET_META_DATA).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        float density = host.getResources().getDisplayMetrics().density;
        EditorModule module = new EditorModule(gainsight.logger, context, gainsight.apiKey, gainsight.callbacks, appVersion, density, new EditorBridge.EditorFactory(), gainsight.uiDelegate);
        module.onSettingsChanged(config, gainsight);
        return module;
    }
}
