package com.zendelia.visx.sdk;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

/**
 * Retrieves the Google advertising ID in the background and saves it to the AdManager.
 */
public class GoogleAdvertisingIDTask extends AsyncTask<Context,Void,String> {
    public final VisxAdSDKManager adManager;

    /**
     * Instantiates a new Advertising id task associated to the AdManager.
     *
     * @param visxAdSDKManager the AdManager object.
     */
    public GoogleAdvertisingIDTask(VisxAdSDKManager visxAdSDKManager){
        this.adManager = visxAdSDKManager;
    }

    @Override
    public String doInBackground(Context... contexts) {
        // Exactly one Context must be passed to execute(); any other count throws before Play
        // Services is contacted.
        if(contexts.length == 1){
            Context context = contexts[0];
            try {
                AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                // When ad tracking is limited, the ID is withheld. Only the manager's limit flag
                // is set, and an empty string is delivered.
                if(!idInfo.isLimitAdTrackingEnabled()){
                    // This flag is written on the background thread, before onPostExecute delivers
                    // the ID on the main thread.
                    this.adManager.advertisingIdAvailable=true;
                    return idInfo.getId();
                }else{
                    Log.d("VISX_SDK", "User has limited ad tracking - not using advertiser ID.");
                    this.adManager.limitAdTrackingEnabled =true;
                    return "";
                }
            }
            catch (IllegalStateException e){
                Log.d("VISX_SDK", "Advertiser ID acquiration procedure called from wrong thread - not using advertiser ID.");
                return "";
            }catch (GooglePlayServicesRepairableException e) {
                Log.d("VISX_SDK", "GooglePlayServicesRepairableException - not using advertiser ID.");
                return "";
            }catch (IOException e) {
                Log.d("VISX_SDK", "Connection to Google Play Services has failed with IOException - not using advertiser ID.");
                return "";
            }catch (GooglePlayServicesNotAvailableException e) {
                Log.d("VISX_SDK", "GooglePlayServicesNotAvailableException - not using advertiser ID.");
            }catch (Exception e){
                Log.d("VISX_SDK", "Advertiser ID acquiration procedure fails - not using advertiser ID. Error:"+e.getMessage());
                return "";
            }
        }else{
            throw new IllegalArgumentException("GoogleAdvertisingIDThread has to be run with exactly one Context reference.");
        }

        return "";
    }

    @Override
    public void onPostExecute(String aId) {
        super.onPostExecute(aId);
        // The ID is stored before the manager is notified, so onAdvertisingIdReceived can read it.
        this.adManager.advertisingId =aId;
        this.adManager.onAdvertisingIdReceived();
    }
}
