/*
 * A second FCM service with the same database and token setup as FirebaseMessagingService, but
 * with a different sendNotification. It posts a fixed "HELLO" notification for every non-empty
 * data message, without looking at the message content or the notifications table. The five_star
 * view in the collapsed layout starts NotificationIntentService with action "left", and tapping
 * the notification opens MainActivity. Posts use id 0, so they never replace the other service's
 * notification with id 9010.
 */
package com.fentalor.bridge.free.cardgames.bridgecardgamesfree.bridgecardgame;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class FirebaseMessagingService2 extends com.google.firebase.messaging.FirebaseMessagingService {
    String TAG = "FirebaseMessagingService2";
    private int NOTIFICATION_ID = 9010;
    NotificationManager notificationManager;
    String sqLiteSelectStatement;
    SQLiteDatabase sqLiteDatabase;
    @Override
    public void onCreate() {
        sqLiteDatabase = openOrCreateDatabase("myDB", MODE_PRIVATE, null);
        sqLiteSelectStatement = "SELECT (clicked OR never)" +
                " FROM notifications where url=?";
        // The token outcome is only logged; the token itself is neither stored nor sent.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "Fetching FCM registration token failed",
                                    task.getException());
                            return;
                        }
                        Log.w(TAG, "Fetching FCM registration token success");
                        Log.i("Firebase Token", "Token received");
                    }
                });
        super.onCreate();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String ,String> messageData= remoteMessage.getData();
        // sendNotification fetches its own local manager instead of using this field.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // An empty data map posts nothing.
        if(!messageData.isEmpty()){
            Log.i(TAG, "Firebase message not empty  " );
            sendNotification(messageData);
        }
        else{
            Log.i(TAG, "Firebase message empty  " );
        }



        // Closed after the message is handled and reopened right away, so the handle is open for
        // the next message; onDestroy closes it.
        if(sqLiteDatabase.isOpen()){
            sqLiteDatabase.close();
        }

        sqLiteDatabase = openOrCreateDatabase("myDB", MODE_PRIVATE, null);
        sqLiteSelectStatement = "SELECT (clicked OR never)" +
                " FROM notifications where url=?";



        super.onMessageReceived(remoteMessage);
    }

    @Override
    public void onDestroy() {
        // Closes the handle that was reopened after the last message.
        sqLiteDatabase.close();
        super.onDestroy();
    }

    @Override
    public void onDeletedMessages() {

        super.onDeletedMessages();
    }

    @Override
    public void onNewToken(String token) {
        Log.i(TAG, "Firebase TOKEN received");
        super.onNewToken(token);
    }

    private void sendNotification(Map<String,String> messageData) {
        // Both views inflate the same layout, but only the collapsed one gets a click handler, so
        // five_star does nothing when the notification is expanded.
        RemoteViews collapsedView = new RemoteViews(this.getPackageName(), R.layout.normal_notification);
        RemoteViews expandedView = new RemoteViews(this.getPackageName(), R.layout.normal_notification);

        // Tap the button
        Intent buttonIntent = new Intent(this,NotificationIntentService.class);
        buttonIntent.setAction("left");
        // Request code 0 with the same intent returns the same PendingIntent each time.
        PendingIntent buttonPendingIntent = PendingIntent.getService(this, 0, buttonIntent,
                PendingIntent.FLAG_MUTABLE);
        collapsedView.setOnClickPendingIntent(R.id.five_star, buttonPendingIntent);

        // The same channel as FirebaseMessagingService's, created below; without one, API 26 and
        // later drop the notification.
        String channelID = getString(R.string.app_ratings);
        // setAutoCancel(false) keeps the notification visible after its body is tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelID)
                .setSmallIcon(R.drawable.logo)
                .setContentTitle("HELLO")
                .setContentText("HELLO")
                .setAutoCancel(false)
                .setContentIntent(PendingIntent.getActivity(this, 0,
                        new Intent(this, MainActivity.class), PendingIntent.FLAG_MUTABLE))
                .setCustomContentView(collapsedView)
                .setCustomBigContentView(expandedView);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                    new NotificationChannel(channelID, "App Reviews", NotificationManager.IMPORTANCE_DEFAULT));
        }

        // Id 0 makes each new message replace this service's previous notification.
        notificationManager.notify(0, builder.build());
    }
}
