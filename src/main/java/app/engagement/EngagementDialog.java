/*
 * Shows an engagement page full screen in a transparent dialog and acts on the JSON messages its
 * script posts through postMessage. show moves a prepared WebView into a new Dialog and posts
 * dialog.show to the activity's decor view. Dismissing the dialog, or failing to build it, leads
 * to dismissAndNotify, which clears the DisplayState shown flag and reports the session closed.
 * Messages can close the dialog or report tracked actions to the tracker. They can also open
 * external links, in Custom Tabs when that class is found by reflection at class load, otherwise
 * through a browsable VIEW intent.
 */
package app.engagement;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.gainsight.px.mobile.R;

import java.lang.reflect.Method;
import java.util.Locale;

import org.json.JSONObject;

public class EngagementDialog implements DialogInterface.OnDismissListener
{

	/**
	 * Reflected Custom Tabs handles. builderClass, buildMethod and launchUrlMethod are either all
	 * set or all null, while toolbarColorMethod is resolved on its own.
	 */
	public static final Class builderClass;
	public static final Method buildMethod;
	public static final Method toolbarColorMethod;
	public static final Method launchUrlMethod;

	public WebView webView;
	public Dialog dialog;
	/**
	 * Y position of the last touch release on the web view.
	 */
	public float touchY;
	public JSONObject payload;
	public EngagementListener tracker;
	public PresentationController.PresentationCallback closer;

	static
	{
		Class customTabsClass = null;
		Class foundBuilderClass = null;
		Method foundBuildMethod = null;
		Method foundToolbarColorMethod = null;
		Method foundLaunchUrlMethod = null;
		try
		{
			// The AndroidX class is preferred; the support library class is tried only when the
			// AndroidX one is missing.
			customTabsClass = Class.forName( "androidx.browser.customtabs.CustomTabsIntent" );
		}
		catch( ClassNotFoundException e )
		{
			try
			{
				customTabsClass = Class.forName( "android.support.customtabs.CustomTabsIntent" );
			}
			catch( ClassNotFoundException cnf )
			{
				// Not available
			}
		}

		try
		{
			if( customTabsClass != null )
			{
				// Class.forName needs the binary name of the nested Builder, which is the outer
				// class name plus "$Builder".
				foundBuilderClass = Class.forName( customTabsClass.getCanonicalName() + "$Builder" );
				try
				{
					foundBuildMethod = foundBuilderClass.getMethod( "build" );
				}
				catch( NoSuchMethodException nsm )
				{
					// Not available
				}
				try
				{
					foundToolbarColorMethod = foundBuilderClass.getMethod( "setToolbarColor", int.class );
				}
				catch( NoSuchMethodException nsm )
				{
					// Not available
				}
			}
		}
		catch( ClassNotFoundException e )
		{
			// Not available
		}

		try
		{
			if( customTabsClass != null )
			{
				foundLaunchUrlMethod = customTabsClass.getMethod( "launchUrl", Context.class, Uri.class );
			}
		}
		catch( NoSuchMethodException e )
		{
			// Not available
		}

		// Any missing piece disables the whole Custom Tabs path, so postMessage only needs to
		// check builderClass.
		if( customTabsClass == null || foundBuilderClass == null || foundBuildMethod == null || foundLaunchUrlMethod == null )
		{
			foundBuilderClass = null;
			foundBuildMethod = null;
			foundLaunchUrlMethod = null;
		}

		builderClass = foundBuilderClass;
		buildMethod = foundBuildMethod;
		toolbarColorMethod = foundToolbarColorMethod;
		launchUrlMethod = foundLaunchUrlMethod;
	}

	public EngagementDialog( EngagementListener tracker, PresentationController.PresentationCallback closer,
	                         JSONObject payload )
	{
		this.payload = payload;
		this.tracker = tracker;
		this.closer = closer;
	}

	/**
	 * A null webView reuses the one stored by an earlier call; with neither, nothing is shown.
	 */
	public void show( Activity activity, WebView webView )
	{
		if( webView != null )
		{
			this.webView = webView;
			this.webView.setOnTouchListener( new View.OnTouchListener()
			{
				@Override
				public boolean onTouch( View v, MotionEvent event )
				{
					// Returning false lets the page still receive every touch.
					if( event.getAction() == MotionEvent.ACTION_UP )
					{
						touchY = event.getY();
					}
					return false;
				}
			} );
		}
		final WebView dialogWebView = this.webView;
		if( dialogWebView != null )
		{
			// Remove from parent before re-adding to window.
			ViewGroup parent = (ViewGroup) dialogWebView.getParent();
			// A view can have only one parent, so the web view is detached before setContentView
			// attaches it to the dialog.
			if( parent != null )
			{
				parent.removeView( dialogWebView );
			}
			try
			{
				dialog = new Dialog( activity, R.style.gpx_eng_dialog );
				// Dismissal from any cause, including the page's close message, ends in
				// dismissAndNotify.
				dialog.setOnDismissListener( this );
				dialog.setContentView( dialogWebView );
				Window window = dialog.getWindow();
				if( window != null )
				{
					// The window is transparent, undimmed, unanimated and full size, so only the
					// page's own content shows over the activity.
					window.setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE );
					window.clearFlags( WindowManager.LayoutParams.FLAG_DIM_BEHIND );
					window.setBackgroundDrawableResource( android.R.color.transparent );
					window.getDecorView().setBackgroundColor( Color.TRANSPARENT );
					window.setDimAmount( 0f );
					window.setWindowAnimations( 0 );
					window.setLayout( WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT );
					if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 )
					{
						// Fullscreen applies when the activity window has FLAG_FULLSCREEN or its
						// intent carries the fullscreen extra. The extra is then written back, so
						// later dialogs from the same activity stay fullscreen even if the flag is
						// gone.
						int flags = activity.getWindow().getAttributes().flags;
						boolean fullscreen = false;
						boolean isInFullScreenAlready = ( flags & WindowManager.LayoutParams.FLAG_FULLSCREEN ) != 0;
						if( isInFullScreenAlready )
						{
							fullscreen = true;
						}
						else
						{
							fullscreen = activity.getIntent().getExtras() != null &&
								activity.getIntent().getExtras()
									.getBoolean( "com.gainsight.px.mobile.isInFullScreen" );
						}
						if( fullscreen )
						{
							activity.getIntent().putExtra( "com.gainsight.px.mobile.isInFullScreen", true );
							window.addFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN );
						}
						else
						{
							// Without fullscreen the status bar is made transparent, and the
							// layout flags below let the page draw behind it.
							window.setStatusBarColor( Color.TRANSPARENT );
						}
						window.getDecorView().setSystemUiVisibility(
							View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN );
					}
				}
				if( !activity.isFinishing() )
				{
					// Showing is posted to the decor view so it runs on the UI thread after the
					// current pass, and is skipped when the activity is finishing.
					activity.getWindow().getDecorView().post( new Runnable()
					{
						@Override
						public void run()
						{
							dialog.show();
						}
					} );
				}
			}
			catch( Exception e )
			{
				// Any failure while building the dialog is reported as if the session had closed.
				dismissAndNotify();
			}
		}
	}

	/**
	 * closer must be a DisplayState. The engagementId comes from the payload and is null when
	 * absent.
	 */
	public void dismissAndNotify()
	{
		( (DisplayState) closer ).shown = false;
		if( tracker != null )
		{
			tracker.onSessionClosed( payload.optString( "engagementId", null ) );
		}
	}

	@Override
	public void onDismiss( DialogInterface dialogInterface )
	{
		dismissAndNotify();
	}

	@JavascriptInterface
	public void postMessage( String jsonMessage )
	{
		try
		{
			JSONObject json = new JSONObject( jsonMessage );
			EngagementListener.EngagementAction engagementAction =
				EngagementListener.EngagementAction.valueOf( json.getString( "action" ).toUpperCase( Locale.US ) );
			JSONObject properties = json.optJSONObject( "properties" );

			if( engagementAction == EngagementListener.EngagementAction.CLOSEWEBVIEW )
			{
				if( dialog != null )
				{
					// Dismissing fires onDismiss, which does the session bookkeeping.
					dialog.dismiss();
				}
			}
			else
			{
				// Every other action needs a properties object and is ignored without one.
				if( properties != null )
				{
					if( engagementAction == EngagementListener.EngagementAction.OPENEXTERNALLINK )
					{
						String extLink = properties.optString( "link" );
						if( extLink != null )
						{
							Context context = dialog.getContext();
							Uri uri = Uri.parse( extLink );
							boolean launched = false;
							String scheme = uri.getScheme();
							// Custom Tabs are used only for http and https links; other schemes go
							// straight to the VIEW intent.
							boolean webLink = "http".equalsIgnoreCase( scheme ) || "https".equalsIgnoreCase( scheme );
							if( builderClass != null && webLink )
							{
								try
								{
									Object builder = builderClass.newInstance();
									if( toolbarColorMethod != null )
									{
										try
										{
											int color = 0;
											// The toolbar takes the theme's accent color: the
											// platform colorAccent from Lollipop on, and before
											// that a colorAccent attribute looked up by name in
											// the app package. Any failure just leaves the default
											// toolbar.
											int attr = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? android.R.attr.colorAccent
												: context.getResources()
													.getIdentifier( "colorAccent", "attr", context.getPackageName() );
											TypedArray styledAttrs = context.obtainStyledAttributes( new TypedValue().data, new int[]{attr} );
											color = styledAttrs.getColor( 0, 0 );
											styledAttrs.recycle();
											toolbarColorMethod.invoke( builder, color );
										}
										catch( Throwable ignored )
										{
										}
									}
									Object customTabsIntent = buildMethod.invoke( builder );
									launchUrlMethod.invoke( customTabsIntent, context, uri );
									launched = true;
								}
								catch( Throwable t )
								{
								}
							}
							// Reached when Custom Tabs are unavailable, the scheme is not a web
							// scheme, or any reflective call threw.
							if( !launched )
							{
								Intent viewIntent = new Intent( Intent.ACTION_VIEW, uri );
								viewIntent.addCategory( Intent.CATEGORY_BROWSABLE );
								// Clearing the component and selector leaves a plain implicit
								// intent for the system to resolve.
								viewIntent.setComponent( null );
								viewIntent.setSelector( null );
								context.startActivity( viewIntent );
							}
						}
					}
					// Only messages with a non-empty trackingType are reported, and this includes
					// external links after they open.
					String trackingType = properties.optString( "trackingType" );
					if( trackingType != null && !trackingType.isEmpty() )
					{
						if( tracker != null )
						{
							tracker.reportEvent( payload, engagementAction, properties );
						}
					}
				}
			}
		}
		catch( Exception e )
		{
			// Malformed or failing messages are ignored
		}
	}

}
