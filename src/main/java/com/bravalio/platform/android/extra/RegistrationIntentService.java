/*
 * Fetches a push registration token for the sender ID held in XinydExtra and, when a token comes
 * back, posts it with os_type android to the platform URL through XinydExtra.makeRequest. Runs on
 * the IntentService worker thread, so the blocking token call and network request stay off the
 * main thread; every failure is logged and swallowed.
 */
package com.bravalio.platform.android.extra;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RegistrationIntentService extends IntentService {

    public RegistrationIntentService(){
        super("gcmtest");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.e("xydSDKExtra","on handle intent");
        InstanceID instanceID = InstanceID.getInstance(this);
        try {
            Log.e("xydSDKExtra","senderid:"+XinydExtra.senderID);
            // senderID and platformURL are statics that initExtra sets before it starts this
            // service.
            String token = instanceID.getToken(XinydExtra.senderID, GoogleCloudMessaging.INSTANCE_ID_SCOPE,null);
            Log.e("xydSDKExtra", "GCM Registration Token: " + token);
            if(!TextUtils.isEmpty(token)){
                Map<String,String> params = new HashMap<String,String>();
                params.put("reg_id",token);
                params.put("os_type","android");
                int trys = 0;
                int err;
                // retry up to 3 times while the server gives no error code
                do {
                    String res = XinydExtra.makeRequest(XinydExtra.platformURL,params,65290);
                    JSONObject jsonres = new JSONObject(res);
                    // A non-zero code other than -1 ends the loop after that attempt; an
                    // unparsable or empty reply throws into the catch below and ends all tries.
                    err = jsonres.optInt("error_code",-1);
                    if(err==0){
                        break;
                    }
                    trys++;
                } while(err==-1 && trys<3);
            }
        } catch (Exception e) {
            Log.e("xydSDKExtra","Exception occured:"+(e==null?"null":e.getMessage()));
            e.printStackTrace();
        }
    }
}
