package app.engagement;

import app.engagement.util.IoUtils;

import com.gainsight.px.mobile.GainsightPX;
import com.gainsight.px.mobile.ValueMap;

import java.util.List;

/**
 * Applies the current project settings: a proxy override, then module notification, then
 * scheduling of the next refresh.
 */
public class SettingsUpdater implements Runnable {

    public final GainsightPX px;

    public SettingsUpdater(GainsightPX px) {
        this.px = px;
    }

    @Override
    public void run() {
        this.px.m.info("Updating settings");
        ProjectSettings settings = this.px.w;
        if (settings == null) {
            throw null;
        }
        String string = ValueMap.a(settings, "connection", true).getString("proxyOverride");
        // A missing or empty proxyOverride leaves the current proxy in place.
        if (!IoUtils.isNullOrEmpty((CharSequence) string)) {
            this.px.e.config.setBaseUrl(string);
        }
        this.px.y.applyConfig(this.px.w);
        if (this.px.w.isValid()) {
            List<Module> modules = this.px.z;
            if (modules != null) {
                for (Module module : modules) {
                    try {
                        module.onSettingsChanged(this.px.w, this.px);
                        if (!this.px.E) {
                            module.onSettingsChanged(this.px.w, null);
                        }
                        GainsightPX.b(this.px, true);
                    } catch (Throwable e) {
                        this.px.m.error(e, "Module failed to apply the settings");
                    }
                }
            }
        }
        long delay = this.px.a(this.px.w) - System.currentTimeMillis();
        // An expiry 5000 ms in the past gives -5000 here. The delay is then taken from b instead.
        if (delay < 0) {
            this.px.m.debug("settings already expired");
            delay = this.px.b(this.px.w);
        }
        this.px.m.debug("schedule in milli: " + delay);
        GainsightPX.a(this.px, delay);
    }
}
