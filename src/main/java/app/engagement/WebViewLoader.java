/*
 * When run, prepares and shows one engagement. If the presenter accepts the state's payload and
 * directory, it builds a transparent WebView with JavaScript enabled, exposes the engagement
 * dialog to the page as "gpx", and posts a ShowDialogRunnable to the activity's decor view. The
 * state is marked shown only when index.html exists in the directory, the engagement data has an
 * engagementPayload object and the activity is not finishing. Every other path logs the failure
 * and calls dismissAndNotify.
 */
package app.engagement;

import android.app.Activity;
import android.graphics.Color;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.File;

public class WebViewLoader implements Runnable
{

	public final DisplayState state;
	public final PresentationController presenter;
	public final Activity activity;
	public final EngagementDialog engagementDialog;
	public final String engagementId;


	@Override
	public void run()
	{
		if( presenter.canPresent(state.logger, state.dir, state.payload))
		{
			// The presenter must be a WebPresentationController, whose engagementData is checked
			// below.
			WebPresentationController controller = (WebPresentationController) presenter;
			state.logger.info( "lazy loading - starts" );
			WebView webView = new WebView( activity.getApplicationContext() );
			webView.setLayoutParams( new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT ) );
			WebSettings settings = webView.getSettings();
			webView.setFocusable( true );
			webView.setBackgroundColor( Color.TRANSPARENT );
			settings.setLoadsImagesAutomatically( true );
			settings.setBuiltInZoomControls( false );
			settings.setUseWideViewPort( true );
			settings.setJavaScriptEnabled( true );
			settings.setJavaScriptCanOpenWindowsAutomatically( true );
			webView.setVerticalScrollBarEnabled( false );
			webView.setHorizontalScrollBarEnabled( false );
			webView.addJavascriptInterface( engagementDialog, "gpx" );
			File indexFile = new File( state.dir, "index.html" );
			boolean prepared;
			if( indexFile.exists() && controller.engagementData.optJSONObject( "engagementPayload" ) != null )
			{
				if( !activity.isFinishing() )
				{
					activity.getWindow().getDecorView().post(
						new ShowDialogRunnable( controller, webView, activity, engagementDialog, engagementId, indexFile ) );
				}
				// The post above happens only while the activity is not finishing, so this records
				// whether the dialog was queued.
				prepared = !activity.isFinishing();
			}
			else
			{
				// The same toast appears when only the engagementPayload object is missing.
				Toast.makeText( webView.getContext(), "No Index File", Toast.LENGTH_LONG ).show();
				prepared = false;
			}
			if( prepared )
			{
				state.logger.info( "show finished" );
				DisplayState.setShown( state, true );
				// Returning here keeps the failure path below from also running.
				return;
			}
		}
		// Reached when canPresent refuses, when the index file or payload is missing, or when the
		// activity is finishing.
		state.logger.info( "show failed" );
		engagementDialog.dismissAndNotify();
	}

	public WebViewLoader(DisplayState state, PresentationController presenter, Activity activity, EngagementDialog engagementDialog, String engagementId )
	{
		this.state = state;
		this.presenter = presenter;
		this.activity = activity;
		this.engagementDialog = engagementDialog;
		this.engagementId = engagementId;
	}

}
