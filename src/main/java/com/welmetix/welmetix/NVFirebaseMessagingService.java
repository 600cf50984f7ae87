/*
 * Handles Firebase Cloud Messaging callbacks. A data message becomes a JSON payload handed to
 * NVPushWorkManager as one-time WorkManager work, while notification bodies and refreshed tokens
 * are only logged. onMessageReceived stores the service as appContext, which enqueuePushWork and
 * logNewToken then use for logging and WorkManager.
 */
package com.welmetix.welmetix;

import app.log.VisitorLogger;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.welmetix.welmetix.push.NVPushWorkManager;

import java.util.Set;

import org.json.JSONObject;

public class NVFirebaseMessagingService extends FirebaseMessagingService {
    public final String logTag = "NV-FCMS";
    /**
     * Assigned only in onMessageReceived.
     */
    public Context appContext;

    public final void enqueuePushWork(RemoteMessage remoteMessage) {
        try {
            // The Intent form exposes the message's fields as a Bundle of extras, and each one is
            // copied through JSONObject.wrap into one flat JSON object.
            Intent intent = remoteMessage.toIntent();
            Bundle bundle = intent.getExtras();

            JSONObject jsonObject = new JSONObject();
            if(bundle != null) {
                Set<String> keys = bundle.keySet();
                for (String key : keys) {
                    jsonObject.put(key, JSONObject.wrap(bundle.get(key)));
                }

                // The whole payload travels as one string under nv_fcm_payload. Data.Builder.build
                // throws if it exceeds WorkManager's size limit, and the Throwable catch below
                // absorbs that.
                Data workInputData = new Data.Builder()
                        .putString("nv_fcm_payload", jsonObject.toString())
                        .build();

                OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(NVPushWorkManager.class)
                        .setInputData(workInputData)
                        .build();

                WorkManager.getInstance(appContext).enqueue(workRequest);
            }else{
                // With no extras nothing is enqueued, though the info log after this still runs.
                VisitorLogger.log(VisitorLogger.LogLevel.WARN,logTag,"NULL fcm bundle !!", 1);
            }
            VisitorLogger.logWithContext(appContext,VisitorLogger.LogLevel.INFO, logTag, "Message Received Going For Push.", 2);
        } catch (Throwable throwable) {
            VisitorLogger.logWithContextAndData(appContext, VisitorLogger.LogLevel.ERROR,logTag,
                    "Error1 = "+throwable, 1, new JSONObject());
        }
    }

    public final void logNewToken(@NonNull String token) {
        VisitorLogger.logWithContext(appContext, VisitorLogger.LogLevel.INFO, logTag, "Refreshed token: " + token, 1);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        appContext = this;
        VisitorLogger.logWithContext(this, VisitorLogger.LogLevel.INFO,logTag, "INOnreceive!!!"+remoteMessage.getFrom(), 1);
        // Only messages with a non-empty data map are queued. A message that carries both data and
        // a notification is queued and also has its body logged.
        if (remoteMessage.getData().size() > 0) {
            enqueuePushWork(remoteMessage);
        }
        if (remoteMessage.getNotification() != null) {
            VisitorLogger.logWithContext(appContext, VisitorLogger.LogLevel.INFO, logTag,
                    "Message Notification Body: " + remoteMessage.getNotification().getBody(), 0);

        }
    }

    @Override
    public void onNewToken(@NonNull String token) {
        logNewToken(token);
    }

}
