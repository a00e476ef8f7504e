/*
 * Shows a campaign page full-screen in a WebView and ties the page's scripts to the activity's
 * lifecycle. onCreate builds the web view, attaches PromoJsBridge under the name PromoInterface,
 * keeps same-site links inside the view, turns JS alerts into native dialogs and loads the URL
 * passed in the intent extra "URL". The fields set in onCreate (activity, webView, jsBridge) are
 * shared by the lifecycle callbacks. Those callbacks run the scripts the page registered through
 * the bridge: pause runs its script and then finishes the activity, resume resumes the view before
 * its script, and destroy runs the close script before releasing the view.
 */
package com.dallenia.p2m.plugin.campaign;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dallenia.p2m.plugin.framework.AbstractGenericActivity;
import com.dallenia.p2m.plugin.framework.ActivityOverrides;

public class PromoActivity extends AbstractGenericActivity<PromoPlugin> {
	
    //action is used to launch dialog
    public static final String ACTION_SHOW = "com.plugin.PROMO.show";

    //extras for the intent to launch promotion
    public static final String EXTRA_IS_DIALOG = "com.dallenia.p2m.plugin.PROMO.isDialog";

	/**
	 * All three fields stay null until onCreate runs, and webView is set back to null in
	 * onDestroy, which is why the later callbacks check for null.
	 */
	private WebView webView = null;
    private Activity activity = null;
    private PromoJsBridge jsBridge = null;

	public PromoActivity(PromoPlugin plugin) {
		super(plugin);
	}

	@Override
	public void onActivityResult(Context ctx, int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onRequestPermissionsResult(Context ctx, int requestCode, String[] permissions, int[] grantResults) {
	}

	@SuppressLint("NewApi")
	@Override
	public ActivityOverrides onCreate(final Context act, Bundle savedInstanceState) {
		// The host context must be an Activity, or this cast throws ClassCastException.
		activity = (Activity) act;


        webView = new WebView(act);

        // Enable Javascript
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // Configure zooming
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
		if (Build.VERSION.SDK_INT >= 11) {
			// Zoom buttons appear only on devices without multitouch, where pinch-zoom is
			// unavailable; the SDK 11 guard is needed because setDisplayZoomControls first appears
			// at that level.
			webSettings.setDisplayZoomControls(!act.getPackageManager()
				.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH));
		}

		jsBridge = new PromoJsBridge(this.activity, webView, this);
		// The name PromoInterface must match the one in the script that PromoJsBridge.runScript
		// wraps around its code when it calls reportFinished.
		webView.addJavascriptInterface(jsBridge, "PromoInterface");

		// Pages of the campaign's own site stay in this web view, with its bridge and settings;
		// links to any other site open in the external viewer
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				pluginLog().d("ProMOPluginWebView", "Loading url: " + url);
				// The campaign URL is read from the intent again on every click, and scheme and
				// authority (host and port) must both match. A link that differs only in scheme,
				// such as http against https, therefore goes to the external viewer.
				Uri campaign = Uri.parse(activity.getIntent().getStringExtra("URL"));
				Uri target = Uri.parse(url);
				if (TextUtils.equals(target.getScheme(), campaign.getScheme())
						&& TextUtils.equals(target.getAuthority(), campaign.getAuthority())) {
					view.loadUrl(url);
				} else {
					try {
						// When no app can handle the link, the exception is only logged and the
						// click has no effect.
						jsBridge.openBrowser(url);
					} catch (ActivityNotFoundException e) {
						pluginLog().w("ProMOPluginWebView", "No app opens url: " + url);
					}
				}
				// Both branches return true, so the WebView never loads a link on its own; every
				// navigation goes through this method.
				return true;
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					final JsResult result) {
				// The dialog cannot be cancelled, and result.confirm runs only when OK is tapped,
				// so the page's alert call stays blocked until then; returning true stops the
				// WebView from showing its own dialog.
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle("");
				builder.setMessage(message);
				builder.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								result.confirm();
							}
						});
				builder.setCancelable(false);
				builder.create();
				builder.show();

				return true;
			}
		});

		// Display content
		this.activity.setContentView(webView);

        // Read parameters passed in
        String URL = this.activity.getIntent().getStringExtra("URL");
        // Both the instance index (0 when the extra is missing) and the URL are only logged here.
        int indexInstance = this.activity.getIntent().getIntExtra("IndexInstance",
                0);
        this.activity.getIntent().getStringExtra("Title");

        pluginLog().d("ProMOPluginWebView", "URL: " + URL);
        pluginLog().d("ProMOPluginWebView", "indexInstance: " + indexInstance);

		// Load URL and display HTML
		webView.loadUrl(URL);

        // onCreate returns this set of framework override codes, and the values are passed through
        // unchanged.
        ActivityOverrides overridden = new ActivityOverrides();
        // Override behaviors
        overridden.addOverride(128);
        overridden.addOverride(32);
        overridden.addOverride(8);
        overridden.addOverride(4);
        return overridden;
	}

	@Override
	public Dialog onCreateDialog(Context ctx, int id) {
		return null;
	}

	@Override
	public void onDestroy(Context act) {
        // The close script must run while the web view still exists. runScript loads it into the
        // view and can wait up to four seconds for reportFinished, so destroying the view first
        // would leave nothing to run it.
        if (jsBridge != null)
          jsBridge.runCloseAction();
        // Reports to the P2M API that this queued activity has ended, using the intent's action as
        // the key.
        p2mApi().finishedQueuedPluginActivity(activity.getIntent().getAction());
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
	}

	@SuppressLint("NewApi")
	@Override
	public void onPause(Context act) {
        // The pause script waits for reportFinished, so this can block for up to four seconds. The
        // finish call that follows means leaving the screen always ends the campaign instead of
        // pausing it.
        if (jsBridge != null)
          jsBridge.runPauseAction();
		// We finish the activity
        activity.finish();
	}

	@Override
	public void onRestart(Context act) {

	}

	@SuppressLint("NewApi")
	@Override
	public void onResume(Context act) {
		//for API level 11 onwards
        if (webView != null) {
            // WebView.onResume needs API 11; older systems restart the web view's timers with
            // resumeTimers. The resume script runs afterwards and does not wait.
            if (Build.VERSION.SDK_INT >= 11)
                webView.onResume();
            else
                webView.resumeTimers();
        }
        if (jsBridge != null)
          jsBridge.runResumeAction();
	}

	@Override
	public void onStart(Context act) {
	}

	@Override
	public void onStop(Context act) {
	}

    @Override
    public void onBackPressed(Context ctx) {
        pluginLog().d("ProMOPluginWebView", "onBackPressed");
        // Back steps through the page's own history first, and the activity finishes only once the
        // view is on its first page.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else if (activity != null) {
            activity.finish();
        } else {
            pluginLog().w("ProMOPluginWebView", "onBackPressed, act = null" + (webView==null?", webView = null":""));
        }
    }
}
