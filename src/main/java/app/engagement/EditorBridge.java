/*
 * Bridges the editor web page and the native overlay. showEditor places a full-screen
 * TouchOverlayView on the activity's decor view, holding a HighlightView beneath a transparent
 * WebView. The page's script calls postMessage through the "gpxeditor" JavaScript interface.
 * postMessage parses each JSON message and updates state on the listener, which it treats as an
 * EditorModule, such as touch rectangles and recording flags; all highlight drawing goes through a
 * handler on the main looper. Messages that stay unhandled are echoed back to the page with
 * "status": false, and close drops the views and interface, so showEditor must run again before
 * loadUrl or sendMessage reach a page.
 */
package app.engagement;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import app.engagement.util.JsonUtils;

import com.gainsight.px.mobile.GainsightPX;
import com.gainsight.px.mobile.Logger;

import java.lang.ref.WeakReference;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditorBridge
{

	/**
	 * Set through setListener. postMessage does nothing while it is null, and both postMessage and
	 * the page error handler cast it to EditorModule.
	 */
	public EditorListener listener;
	/**
	 * Root of the overlay. showEditor builds it once and reuses it across activities until close
	 * clears it.
	 */
	public TouchOverlayView container;
	public WebView webView;
	public HighlightView highlightView;
	/**
	 * Reused buffer for getGlobalVisibleRect, filled on the bridge whose web view is being
	 * measured.
	 */
	public final Rect visibleRect = new Rect();
	/**
	 * Bound to the main looper in the constructor, so every view change posted here runs on the UI
	 * thread whichever thread calls in.
	 */
	public final Handler handler;
	public final Logger logger;

	/**
	 * Page scripts call this, and WebView delivers such calls on a background thread. That is why
	 * view changes go through handler.post, while plain controller fields are set in place.
	 */
	@JavascriptInterface
	public void postMessage( String jsonMessage )
	{
		if( listener != null )
		{
			EditorModule controller = (EditorModule) listener;
			// Stays false unless a case accepts the message. A JSONException before that point
			// leaves it false, so the message is echoed back with a failure status.
			boolean handled = false;
			try
			{
				JSONObject json = new JSONObject( jsonMessage );
				// A missing action is allowed: a message that carries only message text is still
				// shown as a toast and counts as handled.
				String action = JsonUtils.optString( json, "action", null );
				String message = null;
				if( json.has( "message" ) )
				{
					message = json.optString( "message", null );
				}
				JSONObject params = json.optJSONObject( "params" );
				if( action != null )
				{
					controller.logger.debug( "action: " + action );
					switch( action )
					{
						case "editor_ready":
						{
							handled = true;
							controller.sendScopeChanged();
							break;
						}
						case "touch_area":
						{
							// The list is emptied first, so each message replaces every earlier
							// touch area; an absent or empty areas list leaves none.
							controller.touchRects.clear();
							if( params != null )
							{
								JSONArray areas = params.optJSONArray( "areas" );
								if( areas != null )
								{
									int length = areas.length();
									for( int i = 0; i < length; i++ )
									{
										JSONObject area = areas.getJSONObject( i );
										// An area may hold its geometry in a nested rect object or
										// carry x, y, width and height directly.
										if( area.has( "rect" ) )
										{
											area = area.optJSONObject( "rect" );
										}
										// Holds x, y, width and height until scaled below
										Rect rect = new Rect( area.optInt( "x" ),
										                      area.optInt( "y" ),
										                      area.optInt( "width" ),
										                      area.optInt( "height" ) );
										// Scaling is skipped only when all four values are
										// negative; otherwise page units are converted to pixels
										// by density.
										if( rect.left >= 0 || rect.top >= 0
											|| rect.right >= 0 || rect.bottom >= 0 )
										{
											// Top and left are scaled first because bottom and
											// right add the scaled top and left to the scaled
											// height and width. For example, x 10, y 20, width 100
											// and height 50 at density 2 give left 20, top 40,
											// right 220 and bottom 140.
											rect.top = (int) ( rect.top * controller.density );
											rect.left = (int) ( rect.left * controller.density );
											rect.bottom = (int) ( rect.bottom * controller.density ) + rect.top;
											rect.right = (int) ( rect.right * controller.density ) + rect.left;
											// Page coordinates start at the web view's top, so
											// each rect moves down by the view's on-screen top.
											// With visibleRect.top at 24, the example spans 64 to
											// 164; a missing or off-screen web view gives no
											// shift.
											EditorBridge target = controller.editorView;
											WebView targetWebView = target.webView;
											// Shift by the web view's on-screen top edge
											rect.offset( 0,
											             targetWebView != null && targetWebView.getGlobalVisibleRect( target.visibleRect )
											             ? target.visibleRect.top : 0 );
										}
										// A rect skipped by the scaling check is still added,
										// unscaled.
										controller.touchRects.add( rect );
									}
								}
							}
							handled = true;
							break;
						}
						case "preview_engagement":
						{
							if( params != null )
							{
								// The host's preview result decides handled. A message without
								// params stays unhandled and is echoed back.
								handled = ( (GainsightPX.Callbacks) controller.editorHost ).preview( params );
							}
							break;
						}
						case "editor_state_default":
						{
							controller.pending = false;
							controller.rectsEnabled = false;
							handled = true;
							break;
						}
						case "editor_state_recording":
						{
							handled = true;
							// Recording always sets pending, but sets rectsEnabled only when a
							// highlight style comes with it. The style is posted only if the
							// highlight view exists.
							controller.pending = true;
							controller.rectsEnabled = false;
							if( params != null )
							{
								JSONObject highlight = params.optJSONObject( "highlight" );
								if( highlight != null )
								{
									EditorBridge target = controller.editorView;
									String color = highlight.optString( "color" );
									int width = highlight.optInt( "width" );
									boolean dashed = highlight.optBoolean( "isDashed", false );
									if( target.highlightView != null )
									{
										target.handler.post( new ApplyStyleRunnable( target, color, width, dashed ) );
									}
									controller.rectsEnabled = true;
								}
							}
							break;
						}
						case "clear_mapper":
						{
							// Clearing runs on the UI thread and is skipped when no highlight view
							// exists yet.
							handled = true;
							EditorBridge target = controller.editorView;
							if( target.highlightView != null )
							{
								target.handler.post( new ClearMapperRunnable( target ) );
							}
							break;
						}
						case "preview_mapper":
						{
							// The message-wide highlight becomes the default outline for rects
							// that bring no style of their own.
							JSONObject highlight = params != null ? params.optJSONObject( "highlight" ) : null;
							EditorBridge target = controller.editorView;
							if( highlight != null && target.highlightView != null )
							{
								String color = highlight.optString( "color" );
								int width = highlight.optInt( "width" );
								boolean dashed = highlight.optBoolean( "isDashed", false );
								target.handler.post( new ApplyStyleRunnable( target, color, width, dashed ) );
							}
							// These rects get the same density scaling as touch areas but are not
							// shifted by the web view's top edge.
							JSONArray rects = params != null ? params.optJSONArray( "rect" ) : null;
							if( rects != null && rects.length() > 0 )
							{
								for( int i = 0; i < rects.length(); i++ )
								{
									JSONObject item = rects.optJSONObject( i );
									// Holds x, y, width and height until scaled below
									Rect rect = new Rect( item.optInt( "x" ),
									                      item.optInt( "y" ),
									                      item.optInt( "width" ),
									                      item.optInt( "height" ) );
									if( rect.left >= 0 || rect.top >= 0
										|| rect.width() >= 0
										|| rect.height() >= 0 )
									{
										rect.top = (int) ( rect.top * controller.density );
										rect.left = (int) ( rect.left * controller.density );
										rect.bottom = (int) ( rect.bottom * controller.density ) + rect.top;
										rect.right = (int) ( rect.right * controller.density ) + rect.left;
									}
									// A per-rect highlight overrides the default. Without one, the
									// runnable gets a null color, width 0 and dashed true.
									JSONObject itemHighlight = item.optJSONObject( "highlight" );
									HighlightRunnable runnable;
									if( itemHighlight != null )
									{
										String itemColor = itemHighlight.optString( "color" );
										int itemWidth = itemHighlight.optInt( "width" );
										boolean itemDashed = itemHighlight.optBoolean( "isDashed", false );
										runnable = new HighlightRunnable( target, rect, itemColor, itemWidth, itemDashed );
									}
									else
									{
										runnable = new HighlightRunnable( target, rect, null, 0, true );
									}
									// Each rect is posted separately, so rects are drawn in list
									// order after any style posted above.
									target.handler.post( runnable );
								}
							}
							// Counts as handled even when no rects or highlight were given.
							handled = true;
							break;
						}
						case "exit":
						{
							// Exit passes control to controller.onStart, the same step taken when
							// the editor page fails to load.
							controller.onStart();
							handled = true;
							break;
						}
						default:
							break;
					}
				}
				// The text appears as a long toast for any message, whether or not its action was
				// known.
				if( message != null )
				{
					controller.editorView.showToast( controller.getActivity(), message );
					if( action == null )
					{
						handled = true;
					}
				}
			}
			catch( JSONException e )
			{
			}
			// Unhandled messages are sent back with status false
			if( !handled )
			{
				try
				{
					// The original text is parsed again, so the reply carries every field of the
					// request plus status false. Text that is not JSON is dropped silently.
					JSONObject response = new JSONObject( jsonMessage );
					response.put( "status", false );
					controller.sendMessage( response );
				}
				catch( JSONException e )
				{
				}
			}
		}
	}

	/**
	 * The handler is tied to the main looper, so work posted from the JavaScript thread runs on
	 * the UI thread.
	 */
	public EditorBridge( Logger logger )
	{
		this.logger = logger;
		this.handler = new Handler( Looper.getMainLooper() );
	}

	/**
	 * highlightView is read when the runnable runs, not when this method is called.
	 */
	public void clearHighlights()
	{
		handler.post( new Runnable()
		{
			@Override
			public void run()
			{
				highlightView.clear();
			}
		} );
	}

	/**
	 * Puts the overlay (the highlights under the editor page) on the activity, made on first use.
	 */
	public void showEditor( Activity activity )
	{
		// The views are built only on the first call, so the listener captured here stays in the
		// overlay until close clears the container.
		if( container == null )
		{
			container = new TouchOverlayView( activity );
			container.listener = new WeakReference<TouchOverlayView.TouchListener>( listener );
			highlightView = new HighlightView( activity );
			webView = new WebView( activity );
			webView.setBackgroundColor( Color.TRANSPARENT );
			webView.getSettings().setJavaScriptEnabled( true );
			// Exposes this bridge's postMessage to page scripts as window.gpxeditor.
			webView.addJavascriptInterface( this, "gpxeditor" );
			webView.setOnKeyListener( new BackKeyListener( this ) );
			// The highlight view is added before the web view so it is drawn underneath the page.
			container.addView( highlightView, new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT ) );
			container.addView( webView, new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT ) );
		}
		// Detaching first lets the same overlay move to a new activity, since a view can have only
		// one parent.
		removeContainer();
		( (ViewGroup) activity.getWindow().getDecorView() ).addView( container,
			new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT ) );
	}

	public void loadUrl( String url )
	{
		// Does nothing before showEditor or after close.
		if( webView != null )
		{
			// A fresh client on each load remembers the URL, so later load errors can be matched
			// to this page.
			webView.setWebViewClient( new EditorWebViewClient( url ) );
			webView.loadUrl( url );
		}
	}

	/**
	 * Hands the message to the editor page, on the main thread.
	 */
	public void sendMessage( final String message )
	{
		handler.post( new Runnable()
		{
			@Override
			public void run()
			{
				if( webView != null )
				{
					// The message is inserted as a script expression, so it must be valid JSON
					// text such as an object. webView is checked only when the runnable runs, so a
					// message queued before close is dropped.
					webView.evaluateJavascript( "window.postMessage(" + message + ", '*');", null );
				}
			}
		} );
	}

	public void setListener( EditorListener listener )
	{
		this.listener = listener;
	}

	public void showToast( Activity activity, String message )
	{
		// A null activity shows nothing.
		if( activity != null )
		{
			Toast.makeText( activity, message, Toast.LENGTH_LONG ).show();
		}
	}

	public void highlight( Rect rect, String color, int strokeWidth, boolean isDashed )
	{
		// Callable from any thread; the drawing itself happens on the UI thread.
		handler.post( new HighlightRunnable( this, rect, color, strokeWidth, isDashed ) );
	}

	/**
	 * Carries one highlight to the UI thread. The null check covers a bridge that was closed
	 * before the runnable ran.
	 */
	public static class HighlightRunnable implements Runnable
	{

		public final EditorBridge bridge;
		public final Rect rect;
		public final String color;
		public final int width;
		public final boolean dashed;

		public HighlightRunnable( EditorBridge bridge, Rect rect,
		                          String color,
		                          int width, boolean dashed )
		{
			this.bridge = bridge;
			this.rect = rect;
			this.color = color;
			this.width = width;
			this.dashed = dashed;
		}

		@Override
		public void run()
		{
			if( bridge.highlightView != null )
			{
				bridge.highlightView.addHighlight( rect, color, width, dashed );
			}
		}
	}

	/**
	 * Sets the default outline of highlights added without a style.
	 */
	public static class ApplyStyleRunnable implements Runnable
	{

		public final EditorBridge bridge;
		public final String color;
		public final int width;
		public final boolean dashed;

		public ApplyStyleRunnable( EditorBridge bridge, String color, int width, boolean dashed )
		{
			this.bridge = bridge;
			this.color = color;
			this.width = width;
			this.dashed = dashed;
		}

		@Override
		public void run()
		{
			if( bridge.highlightView != null )
			{
				bridge.highlightView.style = new HighlightView.OutlineStyle( color, width, dashed );
			}
		}
	}

	/**
	 * Clears every highlight on the UI thread, and does nothing once the highlight view is gone.
	 */
	public static class ClearMapperRunnable implements Runnable
	{

		public final EditorBridge bridge;

		public ClearMapperRunnable( EditorBridge bridge )
		{
			this.bridge = bridge;
		}

		@Override
		public void run()
		{
			if( bridge.highlightView != null )
			{
				bridge.highlightView.clear();
			}
		}
	}

	public static class EditorFactory
	{

		public EditorBridge createEditor( Logger logger )
		{
			// Each editor gets a sub-logger named "coordinator".
			return new EditorBridge( logger.subLog( "coordinator" ) );
		}
	}

	/**
	 * An inner class, so it reads the enclosing bridge's current listener at the moment an error
	 * arrives.
	 */
	public class EditorWebViewClient extends WebViewClient
	{

		public final String expectedUrl;

		public EditorWebViewClient( String expectedUrl )
		{
			super();
			this.expectedUrl = expectedUrl;
		}

		@Override
		public void onReceivedError( WebView view, int errorCode, String description, String failingUrl )
		{
			super.onReceivedError( view, errorCode, description, failingUrl );

			// Only react to errors of the editor page itself
			if( sameQueryParams( expectedUrl, failingUrl ) )
			{
				// The error is reported by toast, and control returns through onStart, as with the
				// exit message.
				EditorModule controller = (EditorModule) listener;
				controller.editorView.showToast( controller.getActivity(), "Error loading Editor" );
				controller.onStart();
			}
		}

		/**
		 * Compares only query parameters, ignoring scheme, host and path. "a?x=1&y=2" and
		 * "b?y=2&x=1" match, "a?x=1" and "a?x=2" do not, and a null on either side never matches.
		 */
		public final boolean sameQueryParams( String first, String second )
		{
			if( first == null || second == null )
			{
				return false;
			}

			Uri firstUri = Uri.parse( first );
			Uri secondUri = Uri.parse( second );

			Set<String> firstParamKeys = firstUri.getQueryParameterNames();
			Set<String> secondParamKeys = secondUri.getQueryParameterNames();

			// Equal key counts, together with every key of the first URL being found in the
			// second, mean the two key sets are identical.
			if( secondParamKeys.size() != firstParamKeys.size() )
			{
				return false;
			}

			for( String key : firstParamKeys )
			{
				// getQueryParameter returns the first value of a repeated key, so later values are
				// never compared.
				String firstValue = firstUri.getQueryParameter( key );
				String secondValue = secondUri.getQueryParameter( key );
				// Each param must be the same.
				if( !firstValue.equals( secondValue ) )
				{
					return false;
				}
			}
			return true;
		}

		@Override
		public void onPageFinished( WebView view, String url )
		{
			super.onPageFinished( view, url );
		}
	}

	public void close()
	{
		removeContainer();

		if( webView != null )
		{
			// Removing the interface stops the old page from reaching postMessage. After close,
			// showEditor builds a fresh overlay and web view.
			webView.removeJavascriptInterface( "gpxeditor" );
			webView = null;
		}

		highlightView = null;

		container = null;
	}

	/**
	 * Only detaches the container; the views are kept for the next showEditor unless close has
	 * cleared them.
	 */
	public void removeContainer()
	{
		if( container != null )
		{
			ViewParent parent = container.getParent();
			if( parent instanceof ViewGroup )
			{
				( (ViewGroup) parent ).removeView( container );
			}
		}
	}

	/**
	 * The listener must also be a touch listener, because showEditor hands it to the overlay.
	 */
	public interface EditorListener extends TouchOverlayView.TouchListener
	{
	}
}
