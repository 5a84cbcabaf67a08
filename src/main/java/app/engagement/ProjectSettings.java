/*
 * Read-only settings map with nested client, tracking and autoTrack sections, loaded and cached by
 * ProjectSettingsFactory through ValueMap.Cache. Each level's enabled flag defaults to true and is
 * combined with its parent's. If the client section has enabled false, getTracking().isEnabled()
 * and getAutoTrack().isActive() both return false whatever their own flags say.
 */
package app.engagement;

import android.content.Context;

import com.gainsight.px.mobile.ValueMap;

import java.util.Collections;
import java.util.Map;

public class ProjectSettings extends ValueMap
{

	public boolean isEnabled()
	{
		return getClientSettings().getBoolean( "enabled", true );
	}

	public ValueMap getClientSettings()
	{
		return nestedMap( this, "client", true );
	}

	public TrackingSettings getTracking()
	{
		TrackingSettings trackingSettings = wrap( nestedMap( this, "tracking", true ), TrackingSettings.class );
		// The wrapper's own flag starts at true, so the parent's result is copied in after
		// wrapping.
		trackingSettings.enabled = isEnabled();
		return trackingSettings;
	}

	public ProjectSettings( Map<String, Object> map )
	{
		// Stored as an unmodifiable view, so the settings cannot be changed through this map.
		super( Collections.unmodifiableMap( map ) );
	}

	public static class ProjectSettingsFactory extends ValueMap.Cache
	{

		public ProjectSettingsFactory( Context context, Serializer serializer, String storeName )
		{
			// The cache key is the store name with "project-settings-plan-" in front.
			super( context, serializer, "project-settings-plan-" + storeName, storeName, ProjectSettings.class );
		}

		@Override
		public ValueMap create( Map map )
		{
			return new ProjectSettings( map );
		}
	}

	public static class TrackingSettings extends ValueMap {
		private boolean enabled = true;

		public AutoTrackSettings getAutoTrack() {
			AutoTrackSettings autoTrackSettings = wrap(nestedMap(this, "autoTrack", true), AutoTrackSettings.class);
			autoTrackSettings.enabled = isEnabled();
			return autoTrackSettings;
		}

		public boolean isEnabled() {
			return enabled && getBoolean("enabled", true);
		}

		public TrackingSettings( Map<String, Object> map )
		{
			super( Collections.unmodifiableMap( map ) );
		}
	}

	public static class AutoTrackSettings extends ValueMap {
		private boolean enabled = true;

		public boolean isActive() {
			return enabled && getBoolean("enabled", true);
		}

		public AutoTrackSettings( Map<String, Object> map )
		{
			super( Collections.unmodifiableMap( map ) );
		}
	}

}
