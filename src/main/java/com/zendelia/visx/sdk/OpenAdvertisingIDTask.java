/*
 * Looks up the Huawei open advertising ID off the main thread and passes it to the
 * VisxAdSDKManager. doInBackground sets a flag on the manager saying whether the ID is usable or
 * tracking is limited, then returns the ID or an empty string. onPostExecute runs on the main
 * thread, stores that string in the manager's advertisingId and then calls
 * onAdvertisingIdReceived.
 */
package com.zendelia.visx.sdk;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.huawei.hms.ads.identifier.AdvertisingIdClient;

import java.io.IOException;

/**
 * Retrieves the Huawei open advertising ID in the background and saves it to the AdManager.
 */
 public class OpenAdvertisingIDTask extends AsyncTask<Context,Void,String> {
    public final VisxAdSDKManager adManager;
    /**
     * Instantiates a new Advertising id task associated to the AdManager.
     *
     * @param visxAdSDKManager the AdManager object.
     */
    public OpenAdvertisingIDTask(VisxAdSDKManager visxAdSDKManager){this.adManager = visxAdSDKManager;}

    @Override
    public String doInBackground(Context... contexts) {
        // Exactly one Context is accepted; with zero or several the task throws, and onPostExecute
        // does not run for that execution.
        if(contexts.length == 1){
            Context context = contexts[0];
            try {
                AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                if(!idInfo.isLimitAdTrackingEnabled()){
                    this.adManager.advertisingIdAvailable=true;
                    return idInfo.getId();
                }else{
                    Log.d("VISX_SDK", "User has limited ad tracking - not using advertiser ID.");
                    this.adManager.limitAdTrackingEnabled =true;
                }
            }
            catch (IOException e) {
                Log.d("VISX_SDK", "Connection to Huawei Services has failed with IOException - not using advertiser ID.");
            }
        }else{
            throw new IllegalArgumentException("OpenAdvertisingIDThread has to be run with exactly one Context reference.");
        }

        // Reached when tracking is limited or the IOException was caught, so the manager gets an
        // empty string rather than null; in those cases advertisingIdAvailable is not touched
        // here.
        return "";
    }

    @Override
    public void onPostExecute(String aId) {
        super.onPostExecute(aId);
        // The ID is stored before onAdvertisingIdReceived is called, so that callback can already
        // read it from the manager.
        this.adManager.advertisingId =aId;
        this.adManager.onAdvertisingIdReceived();
    }
}
