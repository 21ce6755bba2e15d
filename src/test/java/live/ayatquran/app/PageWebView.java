/*
 * Records each script the app evaluates in the WebView before handing it to ShadowWebView, so
 * Page.run can read fromNative replies in order by index.
 */
package live.ayatquran.app;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Keeps every script the app runs in the WebView, in order, for Page to read as the page would. */
@Implements(WebView.class)
public class PageWebView extends ShadowWebView {

    /**
     * Synchronized, so adds from the app and Page's reads each take the list's lock.
     */
    final List<String> scripts = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }
}
