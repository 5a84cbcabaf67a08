package app.engagement;

import android.app.Activity;
import android.graphics.Color;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.gainsight.px.mobile.Logger;

import java.io.File;

public class WebViewLoader implements Runnable
{

	public final DisplayState config;
	public final PresentationController presenter;
	public final Activity activity;
	public final EngagementDialog engagementDialog;
	public final String engagementId;


	@Override
	public void run()
	{
		if( presenter.canPresent(config.logger, config.dir, config.payload))
		{
			Logger logger = config.logger;
			File dir = config.dir;
			WebPresentationController controller = (WebPresentationController) presenter;
			logger.info( "lazy loading - starts" );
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
			File indexFile = new File( dir, "index.html" );
			boolean prepared;
			if( indexFile.exists() && controller.engagementData.optJSONObject( "engagementPayload" ) != null )
			{
				if( !activity.isFinishing() )
				{
					activity.getWindow().getDecorView().post(
						new ShowDialogRunnable( controller, webView, activity, engagementDialog, engagementId, indexFile ) );
				}
				prepared = !activity.isFinishing();
			}
			else
			{
				Toast.makeText( webView.getContext(), "No Index File", Toast.LENGTH_LONG ).show();
				prepared = false;
			}
			if( prepared )
			{
				config.logger.info( "show finished" );
				DisplayState.setShown( config, true );
				return;
			}
		}
		config.logger.info( "show failed" );
		engagementDialog.dismissAndNotify();
	}

	public WebViewLoader(DisplayState config, PresentationController presenter, Activity activity, EngagementDialog engagementDialog, String engagementId )
	{
		this.config = config;
		this.presenter = presenter;
		this.activity = activity;
		this.engagementDialog = engagementDialog;
		this.engagementId = engagementId;
	}

}
