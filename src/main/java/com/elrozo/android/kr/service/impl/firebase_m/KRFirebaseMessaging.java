/*
 * Starts Firebase Cloud Messaging and keeps the push registration token and the Firebase
 * Installation ID for later queries. initService enables auto-init and starts two asynchronous
 * fetches. Their listeners fill mToken and mFID when they succeed. The getters only read those
 * fields, so they give empty or null results until the tasks finish.
 */
package com.elrozo.android.kr.service.impl.firebase_m;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessaging;
import com.elrozo.android.kr.service.IKRService;
import com.elrozo.android.kr.service.IKRServicePush;

import java.util.Hashtable;

public class KRFirebaseMessaging implements IKRService,IKRServicePush {

    private static final String TAG = "KRFirebaseMessaging";
    private FirebaseMessaging mFirebaseMessaging=null;
    /**
     * Null until the token task completes successfully; a failed fetch leaves it null.
     */
    private String mToken;
    private String mFID;

    @Override
    public int getServiceStatus() {
        return 1;
    }

    @Override
    public boolean initService(Hashtable<String,String> serviceParams, Activity activity) {
        mFirebaseMessaging = FirebaseMessaging.getInstance();
        if (mFirebaseMessaging != null) {
            mFirebaseMessaging.setAutoInitEnabled(true);

            // Both fetches return at once, and init reports true whether or not they later
            // succeed.
            mFirebaseMessaging.getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    if (!task.isSuccessful()) {
                        Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                        return;
                    }
                    mToken = task.getResult();
                    Log.d(TAG,"Firebase Messaging token: "+mToken);
                }
            });



            FirebaseInstallations.getInstance().getId().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    if (task.isSuccessful()) {
                        Log.d(TAG,"Firebase Installation ID: " + task.getResult());
                        mFID = task.getResult(); }
                    else {
                        Log.e(TAG,"Unable to get Firebase Installation ID"); }
                }
            });


        }

        return true;
    }

    @Override
    public String getMessagingToken() {
        String res = "";
        if( mFirebaseMessaging != null ) {
            // Once init has run, this hands back mToken as is, so a caller asking before the token
            // arrives gets null rather than the empty string.
            res = mToken;
        }
        return res;
    }

    @Override
    public String getMessagingIds() {
        String res = "";
        if( mFID != null) {
            // Example: an ID of abc gives "Firebase Installation ID:abc", with no space after the
            // colon.
            res = "Firebase Installation ID:" + mFID;
        }
        return res;
    }


}
