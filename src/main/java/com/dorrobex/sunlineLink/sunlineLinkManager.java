/*
 * Exposes three JavaScript methods that drive ESP-Touch Wi-Fi provisioning from a web view.
 * createSunlineLink reads the SSID and BSSID of the Wi-Fi network the phone is on, keeps them in
 * fields and returns the SSID. startSunlineLink must follow it, because it sends those fields and
 * the caller's password to an EsptouchAsyncTask. The background task's outcome goes back through
 * the context saved by the start call, and closeSunlineLink interrupts the task that was started
 * last.
 */
package com.dorrobex.sunlineLink;

import android.os.AsyncTask;
import android.util.Log;

import com.espressif.iot.esptouch.EsptouchTask;
import com.espressif.iot.esptouch.IEsptouchResult;
import com.espressif.iot.esptouch.IEsptouchTask;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.annotation.UzJavascriptMethod;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class sunlineLinkManager extends UZModule {
    private EspWifiAdminSimple mWifiAdmin;
    private static final String TAG = "EsptouchDemoActivity";
    private String apSsid;
    private String apBssid;
    private IEsptouchTask mEsptouchTask;
    /**
     * Saved by startSunlineLink so that onPostExecute, which runs later, can answer that same
     * JavaScript call.
     */
    private UZModuleContext moduleContextStartLink;
	public sunlineLinkManager(UZWebView webView) {
		super(webView);
	}

	
	@UzJavascriptMethod
	public void jsmethod_createSunlineLink(UZModuleContext moduleContext){
		mWifiAdmin = new EspWifiAdminSimple(mContext);
		JSONObject ret = new JSONObject();
		// These values are used by every later startSunlineLink call until this method runs again.
		apSsid = mWifiAdmin.getWifiConnectedSsid();
		apBssid = mWifiAdmin.getWifiConnectedBssid();	
        try {
			ret.put("msg", apSsid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
        moduleContext.success(ret, false);
	}
	
	@UzJavascriptMethod
	public void jsmethod_startSunlineLink(UZModuleContext moduleContext){
		moduleContextStartLink = moduleContext;
		JSONObject params = moduleContext.get();
		// If "password" is absent, the exception is only logged and the task starts with a null
		// password.
		String apPassword = null;
		try {
		 apPassword = params.getString("password");
		} catch (NumberFormatException e1) {
			e1.printStackTrace();
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
	        Log.d(TAG, "mBtnConfirm is clicked, mEdtApSsid = " + apSsid);
	        // The last two arguments are parsed in doInBackground: "NO" means the SSID is not
	        // hidden, and "1" is the number of results to wait for.
	        new EsptouchAsyncTask().execute(apSsid, apBssid, apPassword,
	                "NO","1");

	}
	
	@UzJavascriptMethod
	public void jsmethod_closeSunlineLink(UZModuleContext moduleContext){
		// This is null until a task has reached doInBackground, so with no task started the call
		// only replies.
		if (mEsptouchTask != null) {
			mEsptouchTask.interrupt();
		}
		JSONObject ret = new JSONObject();
        try {
			ret.put("msg", "ture");
		} catch (JSONException e) {
			e.printStackTrace();
		}
        moduleContext.success(ret, false);
	}


	 private class EsptouchAsyncTask extends AsyncTask<String, Void, List<IEsptouchResult>> {
	        private  final Object mLock = new Object();
	        private IEsptouchTask mEsptouchTask;

	        @Override
	        protected void onPreExecute() {
	       
	        }

	        @Override
	        protected List<IEsptouchResult> doInBackground(String... params) {
	            int taskResultCount;
	            synchronized (mLock) {
	                String apSsid = params[0];
	                String apBssid = params[1];
	                String apPassword = params[2];
	                String isSsidHiddenStr = params[3];
	                String taskResultCountStr = params[4];
	                boolean isSsidHidden = false;
	                if (isSsidHiddenStr.equals("YES")) {
	                    isSsidHidden = true;
	                }
	                taskResultCount = Integer.parseInt(taskResultCountStr);
	                mEsptouchTask = new EsptouchTask(apSsid, apBssid, apPassword, isSsidHidden,mContext);
	                // make the running task reachable from closeSunlineLink
	                sunlineLinkManager.this.mEsptouchTask = mEsptouchTask;
	            }
	            // Blocks this background thread until the results arrive or closeSunlineLink
	            // interrupts the task.
	            return mEsptouchTask.executeForResults(taskResultCount);
	        }

	        @Override
	        protected void onPostExecute(List<IEsptouchResult> result) {
              JSONObject ret = new JSONObject();
	            // Only the first result decides the reply, and a cancelled task gets no reply at
	            // all.
	            IEsptouchResult firstResult = result.get(0);
	            // check whether the task is cancelled
	            if (!firstResult.isCancelled()) {
	                if (firstResult.isSuc()) {
	                    // The loop breaks after its first pass, so one success reply is sent
	                    // however many results there are.
	                    for (IEsptouchResult resultInList : result) {
	                       
	                        try {
								ret.put("msg", "success");
							} catch (JSONException e) {
								e.printStackTrace();
							}
	                        moduleContextStartLink.success(ret, false);
	                      
	                        break;
	                    }
	                    
	                } else {
	                	 try {
								ret.put("msg", "fail");
							} catch (JSONException e) {
								e.printStackTrace();
							}
	                        moduleContextStartLink.success(ret, false);
	                }
	            }
	        }

	   
	    }
}
