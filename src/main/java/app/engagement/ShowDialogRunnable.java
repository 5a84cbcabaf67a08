/*
 * Loads the render folder's index page into the web view and shows the dialog holding it without
 * waiting for the page. Once loading finishes, the engagement JSON is posted to the page.
 */
package app.engagement;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;

/**
 * Loads the render page, hands it the engagement once it has loaded, and shows the dialog.
 */
public class ShowDialogRunnable implements Runnable {

    public final WebPresentationController controller;
    public final WebView webView;
    public final Activity activity;
    public final EngagementDialog dialog;
    public final String engagementId;
    public final File indexFile;

    public ShowDialogRunnable(WebPresentationController controller, WebView webView, Activity activity, EngagementDialog dialog,
                              String engagementId, File indexFile) {
        this.controller = controller;
        this.webView = webView;
        this.activity = activity;
        this.dialog = dialog;
        this.engagementId = engagementId;
        this.indexFile = indexFile;
    }

    @Override
    public void run() {
        webView.getSettings().setAllowFileAccess(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The toString() of engagementData is JSON text, so it is spliced in as a
                // JavaScript object literal; the message is posted after every finished page load.
                view.evaluateJavascript("window.postMessage(" + controller.engagementData + ", '*');", null);
            }
        });
        webView.loadUrl(Uri.fromFile(indexFile).toString());
        dialog.show(activity, webView);
    }
}
