/*
 * Turns a back key press on the owner's web view into back navigation inside that page. It
 * consumes the event only when the web view has history to return to; otherwise it leaves the key
 * to the system.
 */
package app.engagement;

import android.view.KeyEvent;
import android.view.View;

public class BackKeyListener implements View.OnKeyListener {

    public final EditorBridge owner;

    public BackKeyListener(EditorBridge owner) {
        this.owner = owner;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_BACK && v == owner.webView && owner.webView != null && owner.webView.canGoBack()) {
                owner.webView.goBack();
                return true;
            }
        }
        return false;
    }
}
