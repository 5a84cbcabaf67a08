package app.engagement;

import android.os.Handler;
import android.os.HandlerThread;

import app.engagement.util.IoUtils;

import com.gainsight.px.mobile.GainsightPX;

public final class EngagementManagerFactory implements Module.ModuleFactory {

    @Override
    public Module create(ProjectSettings projectSettings, GainsightPX px, ModuleContext context) {
        HandlerThread thread = new HandlerThread("engagement-evaluation");
        thread.start();

        Handler handler = new Handler(thread.getLooper());
        ProjectSettings editorSettings = px.n != null && !IoUtils.isNullOrEmpty(px.n.a()) ? (ProjectSettings) px.n.a() : projectSettings;

        return new EngagementManager(
                px.m,
                context,
                editorSettings,
                px.l,
                IoUtils.getPrefs(px.l, px.d_2),
                px.a_4,
                handler,
                px.e,
                new DisplayState(px.m),
                new RuleEvaluator(new RuleStore()),
                px.y,
                px.A,
                px.i_2);
    }
}
