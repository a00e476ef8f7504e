/*
 * Runs a plugin's activity code inside an Android activity by forwarding lifecycle and other
 * callbacks to a plugin-supplied IGenericActivity. onCreate looks up the plugin activity from the
 * "PluginActionActivity" extra through PluginRegistry2, copies that extra back into the intent's
 * action, and keeps the ActivityOverrides the plugin returns. Every later callback consults those
 * overrides; while overrides is null, as after a failed or skipped onCreate, no callback reaches
 * the plugin. When the plugin throws, the exception is logged and the activity is finished.
 */
package com.dallenia.p2m.sdk.plugin.framework;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import com.dallenia.p2m.plugin.framework.AbstractPlugin;
import com.dallenia.p2m.plugin.framework.ActivityOverrides;
import com.dallenia.p2m.plugin.framework.IGenericActivity;
import com.dallenia.p2m.sdk.util.CrashReporter;
import com.dallenia.p2m.util.Logger;

import java.util.ArrayList;

/**
 * Generic class for every plugin activity. Plugins can override some of onMethods
 * which will be called only when overloaded.
 * 
 */
public class GenericActivity extends Activity{
	/**
	 * Log tag
	 */
	private static final String LOG_TAG = "P2M_GenericActivity";

	/**
	 * List of plugins which support this action activity 
	 */
	private ArrayList<AbstractPlugin> pluginList = null;
	/**
	 *  Overriden methods        			
	 */
	private ActivityOverrides overrides = null;
	/**
	 * Activity of plugin with which we are work
	 */
	private IGenericActivity<?> pluginActivity = null;

	/**
	 * Life cycle - onCreate
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CrashReporter.install();

		// check for intent
		if (getIntent() == null) {
			Logger.e(LOG_TAG, "onCreateInst NO INTENT");
			// Without an intent nothing is resolved, so overrides stays null and every later
			// callback skips the plugin.
			finish();
		} else {
			Logger.d(LOG_TAG, "onCreateInst action: " + getIntent().getAction());

			// This takes the first matching plugin that supplies an activity; when there is none
			// the activity finishes and overrides stays null.
			this.pluginActivity = resolvePluginActivity();
			if(this.pluginActivity == null){
				finish();
			}else{
				Logger.d(LOG_TAG, "call onCreateInst for: "+this.pluginActivity.toString());

				// The plugin reads its action from getIntent(), so the action held in the
				// "PluginActionActivity" extra is written into the intent's action before the
				// plugin's onCreate runs; a missing extra leaves the action null.
				Intent onCreateInstIntent = getIntent();
				//set back real action
				onCreateInstIntent.setAction(onCreateInstIntent.getStringExtra("PluginActionActivity"));

				//set back real intent
				setIntent(onCreateInstIntent);
				try{
					// If the plugin throws, overrides keeps its null value, so the finishing
					// activity forwards no further callbacks.
					overrides = this.pluginActivity.onCreate(this, savedInstanceState);
				} catch (Exception e) {
					Logger.e("Plugin threw exception", e);
					finish();
				}
			}
		}
	}

	/**
	 * Life cycle - onStart
	 */
	@Override
	public void onStart() {
		super.onStart();
		// Each forwarded callback asks the overrides about its own value (1 here, then 2, 4, 8,
		// 16, 32, 64, 128); a callback whose value is not reported runs only the Activity default.
		if(overrides!= null && overrides.isOverriden(1)){
			Logger.d(LOG_TAG, "onStart action: " + getIntent().getAction());
			if(this.pluginActivity == null){
				finish();
			}else{
				try{
					this.pluginActivity.onStart(this);
				} catch (Exception e) {
					Logger.e("Plugin threw exception", e);
					finish();
				}
			}
		}
	}

	/**
	 * Life cycle - onRestart
	 */
	@Override
	public void onRestart() {
		super.onRestart();
		if(overrides!= null && overrides.isOverriden(2)){
			Logger.d(LOG_TAG, "onRestart action: " + getIntent().getAction());
			if(this.pluginActivity == null){
				finish();
			}else{
				try{
					this.pluginActivity.onRestart(this);
				} catch (Exception e) {
					Logger.e("Plugin threw exception", e);
					finish();
				}
			}
		}
	}

	/**
	 * Life cycle - onResume
	 */
	@Override
	public void onResume() {
		super.onResume();
		if(overrides!= null && overrides.isOverriden(4)){
			Logger.d(LOG_TAG, "onResume action: " + getIntent().getAction());
			if(this.pluginActivity == null){
				finish();
			}else{
				try{
					this.pluginActivity.onResume(this);
				} catch (Exception e) {
					Logger.e("Plugin threw exception", e);
					finish();
				}
			}
		}
	}

	/**
	 * Life cycle - onPause
	 */
	@Override
	public void onPause() {
		super.onPause();
		if(overrides!= null && overrides.isOverriden(8)){
			Logger.d(LOG_TAG, "onPause action: " + getIntent().getAction());
			if(this.pluginActivity == null){
				finish();
			}else{
				try{
					this.pluginActivity.onPause(this);
				} catch (Exception e) {
					Logger.e("Plugin threw exception", e);
					finish();
				}
			}
		}
	}

	/**
	 * Life cycle - onStop
	 */
	@Override
	public void onStop() {
		// Unlike the other lifecycle callbacks, the plugin's onStop runs before super.onStop().
		if(overrides!= null && overrides.isOverriden(16)){
			Logger.d(LOG_TAG, "onStop action: " + getIntent().getAction());
			if(this.pluginActivity == null){
				finish();
				return;
			}else{
				try{
					this.pluginActivity.onStop(this);
				} catch (Exception e) {
					Logger.e("Plugin threw exception", e);
					finish();
				}
			}
		}
		super.onStop();
	}

	/**
	 * Life cycle - onDestroy
	 */
	@Override
	public void onDestroy() {
		// super.onDestroy() runs first, so the plugin sees an activity that is already being
		// destroyed.
		super.onDestroy();
		if(overrides!= null && overrides.isOverriden(32)){
			Logger.d(LOG_TAG, "onDestroy action: " + getIntent().getAction());
			if(this.pluginActivity == null){
				finish();
			}else{
				try{
					this.pluginActivity.onDestroy(this);
				} catch (Exception e) {
					Logger.e("Plugin threw exception", e);
					finish();
				}
			}
		}
	}

	/**
	 * onCreateDialog
	 */
	@Override
	public Dialog onCreateDialog(int id) {
		// A dialog returned by the plugin is used as is; if the plugin throws, the activity
		// finishes and the method falls through to the default super.onCreateDialog(id).
		if(overrides!= null && overrides.isOverriden(64)){
			Logger.d(LOG_TAG, "onCreateDialog action: " + getIntent().getAction());
			if(this.pluginActivity == null){
				finish();
				return super.onCreateDialog(id);
			}else{
				try{
					return this.pluginActivity.onCreateDialog(this, id);
				} catch (Exception e) {
					Logger.e("Plugin threw exception", e);
					finish();
				}
			}
		}
		return super.onCreateDialog(id);
	}

	/**
	 * onActivityResult
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only request codes listed by the overrides reach the plugin; for example with codes {10,
		// 20}, a result for 20 is forwarded once and the loop stops, while a result for 30 is
		// dropped without calling super.
		if(overrides!= null && overrides.getResultRequestCodes()!= null){
			int [] requestCodes = overrides.getResultRequestCodes();
			for(int i : requestCodes){
				if(i == requestCode){
					Logger.d(LOG_TAG, "call onactivityresult for request code: "+i);
					if(this.pluginActivity == null){
						finish();
						return;
					}else{
						try{
							this.pluginActivity.onActivityResult(this, requestCode, resultCode, data);
							return;
						} catch (Exception e) {
							Logger.e("Plugin threw exception", e);
							finish();
							return;
						}
					}
				}
			}
		}else{
			Logger.d(LOG_TAG, "no result request codes");
		}

	}

	/**
	 * onRequestPermissionsResult
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {

		// Permission results are filtered with the same request-code list as activity results, so
		// a plugin must list permission request codes there too.
		if(overrides!= null && overrides.getResultRequestCodes()!= null){
			int [] requestCodes = overrides.getResultRequestCodes();
			for(int i : requestCodes){
				if(i == requestCode){
					Logger.d(LOG_TAG, "call onRequestPermissionsResult for request code: "+i);
					if(this.pluginActivity == null){
						finish();
						return;
					}else{
						try{
							this.pluginActivity.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
							return;
						} catch (Exception e) {
							Logger.e("Plugin threw exception", e);
							finish();
							return;
						}
					}
				}
			}
		}else{
			Logger.d(LOG_TAG, "no result request codes");
		}

	}

	/**
	 * onBackPressed
	 */
	@Override
	public void onBackPressed() {
		// When the plugin overrides back handling, super.onBackPressed() is not called, so the
		// activity closes only if the plugin finishes it.
		if(overrides!= null && overrides.isOverriden(128)){
			Logger.d(LOG_TAG, "onBackPressed()");
			if(this.pluginActivity == null){
				finish();
			}else{
				try{
					this.pluginActivity.onBackPressed(this);
				} catch (Exception e) {
					Logger.e("Plugin threw exception", e);
					finish();
				}
			}
		}else{
			super.onBackPressed();
		}
	}

	/**
	 * Resolve plugin activity by action from intent.
	 * List of plugins is resolved only once, any next calls processed
	 * with this list
	 * @return plugin activity
	 */
	private IGenericActivity<?> resolvePluginActivity(){
		// The registry lookup is cached in pluginList for this activity instance; the loop returns
		// the first plugin whose getPluginActivity() is non-null, and an empty list yields null
		// after a warning.
		String action = getIntent().getStringExtra("PluginActionActivity");
		if(pluginList == null){
			PluginRegistry2 genPlugReg = PluginRegistry2.getInstance();
			pluginList = genPlugReg.findByActivity(this.getApplicationContext(), action);
		}

		for(AbstractPlugin plugin: pluginList){
			Logger.d(LOG_TAG, "get activity with action: " + action);
			IGenericActivity<?> pluginActivity = plugin.getPluginActivity();
			if(pluginActivity != null){
				Logger.d(LOG_TAG, "process activity with action: " + action);
				return pluginActivity;
			}
		}

		Logger.w(LOG_TAG, "Didn't found activity with action: " + action);
		return null;
	}

}
