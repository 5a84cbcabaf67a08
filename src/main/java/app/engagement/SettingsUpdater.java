/*
 * Runnable that applies the current px.settings: it sets a proxy base URL when the connection
 * section names one, passes the settings to the session manager, tells every module when the
 * settings are valid, and then schedules the next settings fetch. Settings must already be loaded
 * before run is called.
 */
package app.engagement;

import app.engagement.util.IoUtils;

import com.gainsight.px.mobile.GainsightPX;
import com.gainsight.px.mobile.ValueMap;

import java.util.List;

public class SettingsUpdater implements Runnable {

    public final GainsightPX px;

    public SettingsUpdater(GainsightPX px) {
        this.px = px;
    }

    @Override
    public void run() {
        this.px.logger.info("Updating settings");
        ProjectSettings settings = this.px.settings;
        if (settings == null) {
            throw null;
        }
        String proxyOverride = ValueMap.nestedMap(settings, "connection", true).getString("proxyOverride");
        // Only a non-empty proxyOverride replaces the connector's base URL; otherwise the current
        // one is kept.
        if (!IoUtils.isNullOrEmpty(proxyOverride)) {
            this.px.apiClient.connector.setBaseUrl(proxyOverride);
        }
        this.px.sessionManager.applyConfig(this.px.settings);
        if (this.px.settings.isValid()) {
            List<Module> modules = this.px.modules;
            if (modules != null) {
                for (Module module : modules) {
                    try {
                        module.onSettingsChanged(this.px.settings, this.px);
                        // modulesNotified is set true after the first module succeeds, so only
                        // that module also receives the extra call with a null GainsightPX.
                        if (!this.px.modulesNotified) {
                            module.onSettingsChanged(this.px.settings, null);
                        }
                        GainsightPX.setModulesNotified(this.px, true);
                    } catch (Throwable e) {
                        this.px.logger.error(e, "Module failed to apply the settings");
                    }
                }
            }
        }
        // Milliseconds left until the current settings expire.
        long delay = this.px.expiresAt(this.px.settings) - System.currentTimeMillis();
        // An expiry 5000 ms in the past gives -5000 here. The delay is then taken from delayWhenExpired instead.
        if (delay < 0) {
            this.px.logger.debug("settings already expired");
            delay = this.px.delayWhenExpired(this.px.settings);
        }
        this.px.logger.debug("schedule in milli: " + delay);
        GainsightPX.scheduleSettingsFetch(this.px, delay);
    }
}
