package com.fentalor.bridge.free.cardgames.bridgecardgamesfree.bridgecardgame;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

/**
 * Started by the button of FirebaseMessagingService2's notification with action "left": takes
 * that notification (id 0) away.
 */
public class NotificationIntentService extends IntentService {
    public NotificationIntentService() {
        super("NotificationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("left".equals(intent.getAction())) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel(0);
        }
    }
}
