package com.dallenia.p2m.plugin.campaign;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class PromoJsBridge {

    /**
     * These are methods to be called from JS running on campaign and status screen.
     */

    private Activity activity;
    private WebView webView;

    private String closeAction = null;
    private String pauseAction = null;
    private String resumeAction = null;

    private Semaphore finishedSignal = new Semaphore(0);

    public PromoJsBridge(Activity act, WebView webView, PromoActivity promoActivity) {
        this.activity = act;
        this.webView = webView;
    }

    /**
     * Opens the given URL in an external viewer.
     * @param URL
     */
    @JavascriptInterface
    public void openBrowser(String URL) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri data = Uri.parse(URL);
        intent.setData(data);
        activity.startActivity(intent);
    }

    /**
     * Closes this activity.
     */
    @JavascriptInterface
    public void close() {
        activity.finish();
    }
    
    /**
     * Sets JS code to run on closing this activity.
     */
    @JavascriptInterface
    public void onClose(String jsAction) {
    	if (  (jsAction==null) || (jsAction.length()==0) ) {
			closeAction = null;
    	  } else {
			closeAction = jsAction;
		  }
    }
    

    /**
     * Sets JS code to run on pausing this activity.
     */
    @JavascriptInterface
    public void onPause(String jsAction) {
    	if (  (jsAction==null) || (jsAction.length()==0) ) {
			pauseAction = null;
    	  } else {
			pauseAction = jsAction;
		  }
    }
    
    /**
     * Sets JS code to run on resuming this activity.
     */
    @JavascriptInterface
    public void onResume(String jsAction) {
    	if (  (jsAction==null) || (jsAction.length()==0) ) {
			resumeAction = null;
    	  } else {
			resumeAction = jsAction;
		  }
    }

    /**
     * JS hook called when a script started by runScript has finished.
     */
    @JavascriptInterface
    public void reportFinished() {
    	Log.d("Concurency","reportFinished");
        if(finishedSignal.availablePermits()==0){
            finishedSignal.release();
        }else{
            Log.w("Concurency","availablePermits="+finishedSignal.availablePermits());
        }
    }

    /**
     * Starts an activity for the given intent action, ignoring failures.
     * @param action
     */
    @JavascriptInterface
    public void startActivity(String action) {
        Intent intent = new Intent (action);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            activity.startActivity(intent);
        } catch (Exception ex) {
        }
    }

    /**
     * Broadcasts the action matching the selected option.
     * @param componentName
     */
    @JavascriptInterface
    public void select(String componentName) {
        switch (componentName) {
        case "boingo":
            Intent intent = new Intent("com.dallenia.p2m.intent.action.CONNECT_BOINGO");
            activity.sendBroadcast(intent);
            break;
        }
    }
    
    /**
     * Runs interpreted code in the current webview, inside a visible function. The reportFinished flag
     * indicates if runScript will block until a reportFinished call from inner scripts is detected.
     * 
     * For now we create one context to run all scripts for onClose onPause and onResume. There is no
     * point to have separate ones.
     * 
     * @param script
     * @param reportFinished
     */
    private synchronized void runScript(final String script, boolean reportFinished){
    	// code is inserted into a visible function that also contains a handler
        StringBuilder scriptbuilder = new StringBuilder(script.length()+65);
    	scriptbuilder.append("javascript");
    	scriptbuilder.append(":");
    	scriptbuilder.append("(function(){");
    	scriptbuilder.append(script);
    	if (reportFinished){
    		scriptbuilder.append(";PromoInterface.reportFinished();})()");
    	} else {
    		scriptbuilder.append(";})()");
    	}
        final String scriptcall = scriptbuilder.toString();
   	
        final Runnable run = new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(scriptcall);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            run.run();
        } else {
            webView.post(run);
        }
    	// Now we exit the method after running runnable.
    	// If we ordered a wait lock here reportFinished has a chance to be called 
    	// long before system has time to pass control to action thread
        if (reportFinished){
            try {
            	finishedSignal.tryAcquire(4, TimeUnit.SECONDS);
            	Log.d("Concurency","waitLock done");
            } catch (InterruptedException e) {
            }
        }
    }
    
    /**
     * Run JS code on closeAction event.
     */
    public void runCloseAction() {
    	if (closeAction!=null) {
            runScript(closeAction, true);
    	}
    }
    
    /**
     * Run JS code on pauseAction event.
     */
    public void runPauseAction() {
    	if (pauseAction!=null) {
            runScript(pauseAction, true);
    	}
    }
    
    /**
     * Run JS code on resumeAction event.
     */
    public void runResumeAction() {
    	if (resumeAction!=null) {
            runScript(resumeAction, false);
    	}
    }
}
