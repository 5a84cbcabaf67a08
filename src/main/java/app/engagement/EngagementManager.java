/*
 * Keeps a JSON engagement store, with metaData, triggers and history, mirrored to a per-api-key
 * file, and uses it to show engagements. Fetches and syncs with the server run on the executor and
 * merge replies through RuleEvaluator. Tracked events are evaluated on the handler thread, and
 * matches are shown on the UI thread through DisplayState. View timestamps in history and
 * viewRecords throttle how often engagements may appear. engagementStore is the lock for all
 * cross-thread access. The constructor runs onSettingsChanged, whose first enable loads the file,
 * fetches, and starts the self-rescheduling sync.
 */
package app.engagement;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import app.engagement.util.IoUtils;

import com.gainsight.px.mobile.GainsightPX;
import com.gainsight.px.mobile.Logger;
import com.gainsight.px.mobile.ValueMap;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EngagementManager extends Module implements EngagementListener
{
	/**
	 * The constructor appends the api key, so each key gets its own store file inside filesDir.
	 */
	public              String           listFileName   = File.pathSeparator + "engagementList_";
	public              File             filesDir       = null;
	public              File             cacheDir       = null;
	public              boolean          enabled        = false;
	/**
	 * Delay, in milliseconds, between onStop and the engagement fetch it schedules.
	 */
	public              long             delayAfterFlushMillis = 1000;
	/**
	 * Period of the sync loop in seconds; syncEngagements multiplies it by 1000 for postDelayed.
	 */
	public              long             syncIntervalSec       = 300;
	public              String           renderVersion;
	/**
	 * Kept sorted newest first and trimmed to throttlingSize entries, so index throttlingSize-1 is
	 * the oldest view that still counts toward the cap.
	 */
	public              ArrayList<ViewRecord> viewRecords = new ArrayList<>();
	/**
	 * Number of recent views allowed within throttlingTimeMillis; clamped to at least 1 because
	 * onTrack reads index throttlingSize-1.
	 */
	public              int              throttlingSize = 1;
	/**
	 * 172800 seconds expressed in milliseconds, used unless the settings supply throttlingTime.
	 */
	public              long             throttlingTimeMillis = 172800 * 1000;
	/**
	 * Maps engagement id to session id to an array of view timestamps; the same object is stored
	 * under "history" in engagementStore before every write to the file.
	 */
	public              JSONObject       history = null;
	public              EngagementDialog activeView;
	/**
	 * A metaData entry that matched but could not be shown yet; onActivityEvent retries it on
	 * resume, and showEngagement clears it once display runs.
	 */
	public              JSONObject       pendingEngagement;
	public              Handler          handler;
	public              ApiClient        apiClient;
	public              Context          appContext;
	public              ExecutorService  executor;
	public              SharedPreferences prefs;
	public              SessionManager   sessionInfo;
	public              EngagementListener nextListener;
	public              RuleEvaluator    ruleEvaluator;
	/**
	 * Held in a field so handler.removeCallbacks can find the earlier posting and keep only one
	 * sync pending.
	 */
	public              Runnable         syncRunnable;
	public final        DisplayState     displayState;
	/**
	 * Final because it is the lock shared by the handler thread, the executor tasks and the
	 * callers; loading therefore copies keys into it instead of replacing it.
	 */
	public final        JSONObject       engagementStore;
	public              String           apiKey;

	public static final class ViewRecord implements Comparable
	{
		public final String engagementId;
		public final String sessionId;
		public final long timestampMillis;

		public ViewRecord(String engagementId, String sessionId, long timestampMillis)
		{
			this.engagementId = engagementId;
			this.sessionId = sessionId;
			this.timestampMillis = timestampMillis;
		}

		@Override
		public int compareTo(Object o)
		{
			// The arguments of Long.compare are swapped, so a larger timestamp sorts first; for
			// example 9000 comes before 5000.
			ViewRecord another = (ViewRecord) o;
			// newest first
			return Long.compare(another.timestampMillis, this.timestampMillis);
		}
	}

	public EngagementManager(Logger logger, ModuleContext moduleContext, ProjectSettings settings,
							 Context context, SharedPreferences prefs, ExecutorService executor, Handler handler,
							 ApiClient apiClient, DisplayState displayState,
							 RuleEvaluator ruleEvaluator, SessionManager sessionInfo, EngagementListener nextListener, String apiKey)
	{
		super(logger.subLog("engagement"), moduleContext);
		this.handler = handler;
		this.apiClient = apiClient;
		this.appContext = context;
		this.executor = executor;
		this.prefs = prefs;
		this.sessionInfo = sessionInfo;
		this.nextListener = nextListener;
		this.apiKey = apiKey;
		this.displayState = displayState;
		this.ruleEvaluator = ruleEvaluator;
		this.syncRunnable = new Runnable()
		{
			public void run()
			{
				syncEngagements();
			}
		};

		// Must run before onSettingsChanged below, which reads listFileName to load the stored
		// list.
		this.listFileName += apiKey;
		this.engagementStore = new JSONObject();
		// Called last, once the store and the lock object exist, because a first enable fills
		// engagementStore.
		this.onSettingsChanged(settings, null);
	}

	/**
	 * initializes this module with the given project settings
	 * @param settings project settings object
	 */
	@Override
	public void onSettingsChanged(ProjectSettings settings, GainsightPX px)
	{
		// Captured before enabled is recomputed, so a switch from disabled to enabled can be
		// detected below.
		boolean wasEnabled = this.enabled;
		ValueMap map = settings == null ? null : ValueMap.nestedMap(settings, "engagement", true);
		if (map != null)
		{
			// Both the project flag and the engagement "enabled" flag must be true; a missing flag
			// counts as false. When map is null, enabled keeps its previous value.
			this.enabled = settings.isEnabled() && map.getBoolean("enabled", false);
		}

		if (isEnabled())
		{
			if (filesDir == null)
			{
				// Both folders are created once and reused for the life of the module.
				filesDir = new File(appContext.getFilesDir(), "gpx_eng");
				if (!filesDir.exists())
				{
					filesDir.mkdir();
				}
			}

			if (cacheDir == null)
			{
				cacheDir = new File(appContext.getCacheDir(), "gpx_eng");
				if (!cacheDir.exists())
				{
					cacheDir.mkdir();
				}
			}

			if (map != null)
			{
				// Each setting falls back to its current value when the key is absent, so partial
				// settings leave the other values untouched.
				this.syncIntervalSec = map.getLong("syncIntervalInSec", this.syncIntervalSec);
				this.delayAfterFlushMillis = map.getLong("delayAfterFlushInMillis", this.delayAfterFlushMillis);
				this.throttlingTimeMillis = map.getLong("throttlingTime", this.throttlingTimeMillis);
				this.throttlingSize = map.getInt("throttlingSize", this.throttlingSize);
				// A zero or negative size would make onTrack read index -1, so it is raised to 1.
				if (this.throttlingSize <= 0)
				{
					this.throttlingSize = 1;
				}

				// The version last downloaded and unzipped; it is null before the first successful
				// download, so any advertised version then triggers a download.
				this.renderVersion = prefs.getString("gainsight_render_version", null);
				final ValueMap renderjs = map.getValueMap("render");
				if (!IoUtils.isNullOrEmpty(renderjs))
				{
					final String version = renderjs.getString("version");
					if (!version.equals(renderVersion))
					{
						final String fileLocation = renderjs.getString("fileLocation");
						// The download runs on the executor, off the calling thread.
						executor.submit(new Runnable()
						{
							@Override
							public void run()
							{
								ApiClient.ApiCall call = null;

								try
								{
									call = apiClient.get(fileLocation, ApiClient.ApiCall.Endpoint.ENGAGEMENT_RENDER_JS);
									if (call.connection.getResponseCode() == 200)
									{
										// The zip is saved in filesDir and unpacked into
										// cacheDir/render. The version is stored only after unzip
										// returns, so a failed download is attempted again on a
										// later settings change.
										File output = new File(filesDir, "zipRender");
										IoUtils.writeToFile(call.input, output);
										IoUtils.unzip(filesDir + File.separator + "zipRender", cacheDir + File.separator + "render");
										prefs.edit().putString("gainsight_render_version", version).apply();
									}
									else
									{
										logger.debug("Unable to fetch render files.");
									}
								}
								catch (IOException e)
								{
									logger.error(e, "Unable to fetch render files.");
								}
								finally
								{
									IoUtils.close(call);
								}
							}
						});
					}
				}
			}

			// Also true on the constructor's call when the settings enable the module, so loading,
			// fetching and the sync loop start exactly on each enable transition.
			if (!wasEnabled) //this module was disabled before and now it has been enabled
			{
				// The renderer reads the unzipped files under cacheDir/render and also gets
				// filesDir/render.
				displayState.dir = new File(cacheDir, "render");
				displayState.filesRenderDir = new File(filesDir, "render");
				File listFile = new File(filesDir, listFileName);

				try
				{
					// A missing or empty file yields the else branch, which seeds empty metaData
					// and triggers objects.
					String json = IoUtils.read(listFile);
					if (json != null && json.length() > 0)
					{
						JSONObject obj = new JSONObject(json);
						Iterator<String> keys = obj.keys();
						while (keys.hasNext())
						{
							String key = keys.next();
							this.engagementStore.put(key, obj.opt(key));
						}
					}
					else
					{
						this.engagementStore.put("metaData", new JSONObject());
						this.engagementStore.put("triggers", new JSONObject());
					}
					fetchEngagements();
				}
				catch (JSONException e)
				{
					// an unreadable list file is dropped, and the engagements are fetched again
					logger.error(e, "Unable to read the stored engagements.");
					// previous is non-null and differs from null, so onValue clears the store,
					// reseeds the empty objects and deletes the file before the fresh fetch.
					onValue(listFileName, null);
					fetchEngagements();
				}
				// Sends the current ids right away and schedules the next sync via syncRunnable.
				syncEngagements();
			}

			// Built once: later settings changes keep the in-memory history and viewRecords.
			if (this.history == null)
			{
				this.history = this.engagementStore.optJSONObject("history");
				if (this.history == null)
				{
					this.history = new JSONObject();
					try
					{
						this.engagementStore.put("history", this.history);
					}
					catch (JSONException e)
					{
						// NO-OP, shouldn't get this exception
					}
				}

				// The nested history is flattened into one ViewRecord per timestamp so all views
				// can be sorted together by time.
				Iterator<String> keys = this.history.keys();
				while (keys.hasNext())
				{
					String engagementId = keys.next();
					JSONObject engagement = this.history.optJSONObject(engagementId);
					Iterator<String> sessionIds = engagement.keys();
					while (sessionIds.hasNext())
					{
						String sessionId = sessionIds.next();
						JSONArray times = engagement.optJSONArray(sessionId);
						for (int i = 0; i < times.length(); ++i)
						{
							this.viewRecords.add(new ViewRecord(engagementId, sessionId, times.optLong(i)));
						}
					}
				}
				Collections.sort(this.viewRecords);
				// Above 100 views, the oldest are dropped and history is rebuilt from the
				// remaining 100, so the persisted history shrinks too; for example, 130 timestamps
				// become the newest 100 in both.
				if (this.viewRecords.size() > 100)
				{
					this.viewRecords.subList(100, this.viewRecords.size()).clear();

					try
					{
						this.history = new JSONObject();
						for (ViewRecord it : this.viewRecords)
						{
							JSONObject engagement = this.history.optJSONObject(it.engagementId);
							if (engagement == null)
							{
								engagement = new JSONObject();
							}
							JSONArray viewTimes = engagement.optJSONArray(it.sessionId);
							if (viewTimes == null)
							{
								viewTimes = new JSONArray();
							}
							viewTimes.put(it.timestampMillis);
							engagement.put(it.sessionId, viewTimes);
							this.history.put(it.engagementId, engagement);
						}
						this.engagementStore.put("history", this.history);
					}
					catch (JSONException e)
					{
						// NO-OP
					}
				}

				// Only the throttlingSize newest views are needed for the frequency cap, so the
				// list is cut after history has been rebuilt from up to 100.
				if (this.viewRecords.size() > this.throttlingSize)
				{
					this.viewRecords.subList(this.throttlingSize, this.viewRecords.size()).clear();
				}
			}
		}
	}

	public final void fetchEngagements()
	{
		// The request needs the user id, so nothing is fetched until the session has one.
		if (isEnabled() && sessionInfo != null && sessionInfo.gainsightId != null)
		{
			executor.submit(new Runnable() {
				public void run() {
					// Read once up front, so the check under the lock can tell whether the user
					// changed while the request was in flight.
					String gainsightId = sessionInfo.gainsightId;
					String params = "?p=" + apiKey + "&ai=" + gainsightId + "&s=" + sessionInfo.getSessionId();
					ApiClient.ApiCall call = null;

					try
					{
						call = apiClient.get("/rte/v1/mobile/engagements/fetch" + params, ApiClient.ApiCall.Endpoint.FETCH_ENGAGEMENTS);
						if (call.connection.getResponseCode() == 200)
						{
							JSONObject payload = new JSONObject(IoUtils.read(call.input));
							JSONArray engagements = payload.optJSONArray("engagements");
							// An empty array leaves the store and the file untouched.
							if (engagements.length() > 0)
							{
								synchronized(engagementStore)
								{
									// Engagements fetched for a user who has since changed are not
									// merged, but the store is still written to the file.
									if (gainsightId.equals(sessionInfo.gainsightId))
									{
										ruleEvaluator.update(logger, engagements, engagementStore, null);
									}

									File file = new File(filesDir, listFileName);
									// history is put back first so the file always holds the
									// current view history.
									engagementStore.put("history", history);
									IoUtils.writeToFile(new ByteArrayInputStream(engagementStore.toString().getBytes()), file);
								}
							}
						}
					}
					catch (IOException ex)
					{
						logger.error(ex, "error while fetching engagements");
					}
					catch (JSONException e)
					{
						//no-op
					}
					finally
					{
						IoUtils.close(call);
					}

				}
			});
		}
	}

	public final void syncEngagements() {
		if (isEnabled())
		{
			if (sessionInfo != null && sessionInfo.gainsightId != null)
			{
				try
				{
					JSONObject metaData = engagementStore.optJSONObject("metaData");
					// Syncs only when metaData has at least one entry; the {id, version} list is
					// built under the lock so it cannot change during the iteration.
					if (metaData != null && metaData.names() != null && metaData.names().length() > 0)
					{
						final JSONObject body = new JSONObject();
						final JSONArray engagements = new JSONArray();

						body.put("apiKey", apiKey);
						body.put("aptrinsicId", sessionInfo.gainsightId);
						body.put("sessionId", sessionInfo.getSessionId());
						body.put("engagements", engagements);

						synchronized (engagementStore)
						{
							Iterator<String> keys = metaData.keys();
							while (keys.hasNext())
							{
								String id = keys.next();
								JSONObject metadata = metaData.optJSONObject(id);
								String version = metadata.optJSONObject("engagement").optJSONObject("engagementPayload").optString("engagementVersion");
								JSONObject engagement = new JSONObject();
								engagement.put("id", id);
								engagement.put("version", version);
								engagements.put(engagement);
							}
						}

						executor.submit(new Runnable() {
							public void run() {

								ApiClient.ApiCall call = null;

								try {
									call = apiClient.post("/rte/v1/mobile/engagements/sync", ApiClient.ApiCall.Endpoint.SYNC_ENGAGEMENTS);
									OutputStream output = call.output;
									output.write(body.toString().getBytes("UTF-8"));
									// The body must be complete before close(), which reads the
									// reply; a non-2xx status makes close() throw
									// HttpStatusException, which the IOException branch swallows.
									output.close();

									call.close();

									if (call.connection.getResponseCode() == 200) {
										String responseBody = call.body;
										JSONObject payload = new JSONObject(responseBody);
										JSONArray removed = payload.optJSONArray("removed");
										JSONArray updated = payload.optJSONArray("updated");
										if (updated.length() > 0 || removed.length() > 0) {
											synchronized (engagementStore) {
												// The user id sent in the body is compared with the
												// current one, so replies for a previous user are
												// not merged.
												if (body.optString("aptrinsicId").equals(sessionInfo.gainsightId)) {
													ruleEvaluator.update(logger, updated, engagementStore, removed);
												}
												File file = new File(filesDir, listFileName);
												IoUtils.writeToFile(new ByteArrayInputStream(engagementStore.toString().getBytes()), file);
											}
										}
									}

								} catch (IOException ex)
								{
									// no op
								}
								catch(JSONException e)
								{
									//no-op
								}
								finally
								{
									IoUtils.close(call);
								}
							}
						});


					}
				} catch (JSONException e)
				{
					//no-op
				}
			}

			// Reschedules whenever enabled, even when nothing was sent; removing first keeps a
			// single pending sync, for example one run every 300000 ms at the default of 300
			// seconds.
			handler.removeCallbacks(syncRunnable);
			handler.postDelayed(syncRunnable, syncIntervalSec * 1000);
		}
	}

	@Override
	public void onTrack(EngagementEvent event)
	{
		// Nothing is evaluated while an engagement is already shown.
		if (isEnabled() && handler != null && ruleEvaluator != null && engagementStore != null && !displayState.shown)
		{
			// Evaluation runs on the handler's thread, which the factory creates for evaluation.
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					boolean frequencyCapped = false;
					// With throttlingSize 2, records [9000, 5000], throttlingTimeMillis 3000 and a
					// current time of 9500: the second record is checked, 5000 + 3000 < 9500, so
					// it is dropped and the event is not capped.
					if (viewRecords.size() >= throttlingSize)
					{
						frequencyCapped = true;
						ViewRecord nth = viewRecords.get(throttlingSize-1);
						if (nth.timestampMillis + throttlingTimeMillis < System.currentTimeMillis())
						{
							viewRecords.remove(nth);
							frequencyCapped = false;
						}
					}

					String result;
					synchronized (engagementStore)
					{
						// The cap result is passed in negated as the last argument; evaluation
						// itself happens under the store lock.
						result = ruleEvaluator.evaluate(event, engagementStore, sessionInfo.getSessionId(), !frequencyCapped);
					}

					if (result != null)
					{
						// A non-null result is a key into metaData; the entry is kept as pending
						// so a later resume can retry when no activity is available now.
						pendingEngagement = engagementStore.optJSONObject("metaData").optJSONObject(result);
						Activity activity = getActivity();
						if (pendingEngagement != null && activity != null)
						{
							acceptsJson(pendingEngagement.optJSONObject("engagement"));
						}
					}
				}
			});
		}
	}

	/**
	 * If this module is enabled, shows the given engagement on the current activity
	 * @param json engagement to show
	 * @return whether the engagement was handed over for display
	 */
	@Override
	public boolean acceptsJson(final JSONObject json)
	{
		boolean processed = false;

		if (isEnabled() && displayState != null)
		{
			processed = showEngagement(json);
		}

		return processed;
	}

	public final boolean showEngagement(final JSONObject finalJson)
	{
		boolean result = false;
		final Activity current = this.getActivity();

		if (current != null && finalJson != null)
		{
			// The dialog is created on the calling thread; only DisplayState.show runs on the UI
			// thread.
			activeView = new EngagementDialog(this, displayState, finalJson);

			current.runOnUiThread(new Runnable() {
				public void run()
				{
					displayState.show(current, finalJson, activeView, renderVersion);
					pendingEngagement = null;
				}
			});

			// True means display was scheduled, not that it has finished.
			result = true;
		}

		return result;
	}

	/**
	 * If isEnabled() returns true, schedules an engagement fetch after the flush delay
	 */
	@Override
	public void onStop()
	{
		if (isEnabled() && handler != null)
		{
			// The fetch waits delayAfterFlushMillis, 1000 ms by default, before running.
			handler.postDelayed(new Runnable() {
				public void run()
				{
					fetchEngagements();
				}
			}, this.delayAfterFlushMillis);
		}
	}

	/**
	 * clears the stored engagements and view history when a previous value is replaced by a different one
	 */
	@Override
	public void onValue(String previous, String current)
	{
		// Only a real change of a non-null previous value clears the store; the first value, or
		// the same value again, leaves it intact.
		if (previous != null && !previous.equals(current))
		{
			synchronized(this.engagementStore)
			{
				try
				{
					// Keys are copied out first because removing entries while iterating keys()
					// would disturb the iterator.
					ArrayList<String> keys = new ArrayList<>();
					Iterator<String> stringIterator = this.engagementStore.keys();
					while (stringIterator.hasNext())
					{
						keys.add(stringIterator.next());

					}
					for (String key : keys)
					{
						this.engagementStore.remove(key);
					}
					this.engagementStore.put("metaData", new JSONObject());
					this.engagementStore.put("triggers", new JSONObject());
				}
				catch (JSONException e)
				{
					// NO-OP
				}
			}
			// The new empty history is not placed in the store here; fetchEngagements and
			// reportEvent put it back before their next write.
			this.history = new JSONObject();
			this.viewRecords = new ArrayList<>();
			// Deleting the file means the next load starts from empty metaData and triggers.
			File file = new File(filesDir, listFileName);
			file.delete();
		}
	}

	@Override
	public void reportEvent(JSONObject engagement, EngagementAction action, JSONObject value)
	{
		// Every action is forwarded; only viewed events are also recorded below.
		if (this.nextListener != null)
		{
			this.logger.verbose("EngagementLog - %s - reportEngagementEvents: event: %s, engagement: %s, properties: %s", EngagementManager.class.getSimpleName(), action, engagement, value);
			this.nextListener.reportEvent(engagement, action, value);
		}

		if (EngagementAction.ENGAGEMENTVIEWED == action)
		{
			synchronized (engagementStore)
			{
				// The id is taken from the engagementPayload object inside the engagement.
				String engagementId = engagement.optJSONObject("engagementPayload").optString("engagementId");
				ViewRecord record = new ViewRecord(engagementId, sessionInfo.getSessionId(), System.currentTimeMillis());
				try
				{
					// Appends this view's timestamp to history[engagementId][sessionId], creating
					// either level on first use.
					JSONObject histOfEngagement = this.history.optJSONObject(record.engagementId);
					if (histOfEngagement == null)
					{
						histOfEngagement = new JSONObject();
					}
					JSONArray timesOfEngagementView = histOfEngagement.optJSONArray(record.sessionId);
					if (timesOfEngagementView == null)
					{
						timesOfEngagementView = new JSONArray();
					}

					timesOfEngagementView.put(record.timestampMillis);
					histOfEngagement.put(record.sessionId, timesOfEngagementView);
					this.history.put(record.engagementId, histOfEngagement);
				}
				catch (JSONException e)
				{
					this.logger.error(e, "failed to record engagement view event");
				}

				this.viewRecords.add(record);
				Collections.sort(this.viewRecords);
				// Sorting puts the new view first, then the list is cut back to throttlingSize, so
				// the cap always sees the most recent views. The 100-entry history cap applies
				// only when history is first loaded in onSettingsChanged.
				if (this.viewRecords.size() > this.throttlingSize)
				{
					this.viewRecords.subList(this.throttlingSize, this.viewRecords.size()).clear();
				}

				try
				{
					// The updated history is stored and the whole store is rewritten to the file
					// while still holding the lock.
					engagementStore.put("history", this.history);
					File file = new File(filesDir, listFileName);
					IoUtils.writeToFile(new ByteArrayInputStream(engagementStore.toString().getBytes()), file);
				}
				catch (JSONException e)
				{
					// NO-OP
				}
			}
		}
	}

	@Override
	public boolean isEnabled()
	{
		// Requires both the base module's enabled state and the engagement flag from the settings.
		return super.isEnabled() && this.enabled;
	}

	@Override
	public void onSessionClosed(String id)
	{
		if (this.nextListener != null)
		{
			this.nextListener.onSessionClosed(id);
		}
		// Dropping the dialog stops a restarted activity from showing it again after the session
		// has ended.
		this.activeView = null;
	}

	/**
	 * Engagement specific logic that needs to run when the activity lifecycle fires
	 */
	@Override
	public void onActivityEvent(Module.ActivityEvent e, Activity activity, Bundle bundle)
	{
		if (isEnabled())
		{
			if (e == ActivityEvent.ActivityCreated)
			{
				// if the activity was started again from an engagement, show the current engagement again
				if (activity.getIntent().getExtras() != null && activity.getIntent().getExtras().getBoolean("com.gainsight.px.mobile.isEngagementFromRestart") && this.activeView != null)
				{
					this.activeView.show(activity, null);
				}
			}

			if (e == ActivityEvent.ActivityResumed)
			{
				// Retries an engagement that matched while no activity was available.
				if (pendingEngagement != null && activity != null)
				{
					this.acceptsJson(pendingEngagement.optJSONObject("engagement"));
				}
			}
		}
	}
}
