/*
 * Posts an app-rating notification for each non-empty data message, unless the local notifications
 * table marks that message's Play Store URL as clicked or never-show. onCreate opens the "myDB"
 * SQLite handle and the lookup query, and must run before any message arrives because
 * sendNotification uses that shared handle. onMessageReceived stores the NotificationManager and
 * passes the data map to sendNotification. sendNotification checks the table, wires taps to
 * RedirectActivity and the Okay, star and swipe events to FireBaseMessageReceiver, then posts.
 * When an imageurl key is present, the post waits for the image loader's callback.
 */
package com.fentalor.bridge.free.cardgames.bridgecardgamesfree.bridgecardgame;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.Map;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {
    String TAG = "FirebaseMessagingService";
    /**
     * Every post uses this id, so a new rating notification replaces the one already showing.
     */
    static final int NOTIFICATION_ID = 9010;
    /**
     * Set on each message before sendNotification runs; the image loader's callback reads it
     * later.
     */
    NotificationManager notificationManager;
    String sqLiteSelectStatement;
    SQLiteDatabase sqLiteDatabase;
    @Override
    public void onCreate() {
        sqLiteDatabase = openOrCreateDatabase("myDB", MODE_PRIVATE, null);
        // For the row whose url matches, yields 1 when either clicked or never is nonzero and 0
        // when both are zero.
        sqLiteSelectStatement = "SELECT (clicked OR never)" +
                " FROM notifications where url=?";
        // The token is only used to log success or failure; it is neither stored nor sent
        // anywhere.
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
        // Only the data payload is read; fields of a notification payload are ignored here.
        Map<String ,String> messageData= remoteMessage.getData();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // An empty map skips the table lookup and posts nothing.
        if(!messageData.isEmpty()){
            Log.i(TAG, "Firebase message not empty  " );
            sendNotification(messageData);
        }
        else{
            Log.i(TAG, "Firebase message empty  " );
        }



        // This runs after sendNotification's query, so closing here cannot affect it. The reopen
        // must follow, or the next message would query a closed database; onDestroy closes it.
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
        // Closes the handle that onMessageReceived reopened after the last message.
        sqLiteDatabase.close();
        super.onDestroy();
    }

    @Override
    public void onDeletedMessages() {

        super.onDeletedMessages();
    }

    @Override
    public void onNewToken(String token) {
        // The new token is only logged and passed to the superclass.
        Log.i(TAG, "Firebase TOKEN received");
        super.onNewToken(token);
    }

    /**
     * Reads the keys imageurl, playstoreurl, title and description. A key missing from the map
     * comes back as null, but a missing playstoreurl becomes "", as the lookup can't bind null.
     */
    private void sendNotification(Map<String,String> messageData) {
        String imageUrl = "";
        String title = null;
        String description = null;
        String playStoreUrl = "";
        // The caller already rejects empty maps; this guard also covers a null map.
        if(messageData != null && !messageData.isEmpty()){
            imageUrl = messageData.get("imageurl");
            playStoreUrl = messageData.get("playstoreurl");
            if (playStoreUrl == null) playStoreUrl = "";
            title = messageData.get("title");
            description = messageData.get("description");
            Log.i(TAG, "Firebase imageUrl  " + imageUrl );
            Log.i(TAG, "Firebase playStoreUrl  " + playStoreUrl );
            Log.i(TAG, "Firebase title  " + title );
            Log.i(TAG, "Firebase description  " + description );
        }
        // Binds the URL, so a message with no playstoreurl looks up rows whose url is "".
        Cursor cursor = sqLiteDatabase.rawQuery(sqLiteSelectStatement, new String[] {playStoreUrl});
        boolean notify = true;
        // With no matching row, moveToFirst is false and notify stays true. Only the first
        // returned row decides.
        if (cursor.moveToFirst() && cursor.getCount() != 0){
            if(cursor.getInt(0) == 1){
                notify = false;
                Log.i(TAG, "Firebase notify false 1 " );
            }
        }

        Log.i(TAG, "Firebase notify  " + notify);
        if (notify) {
            // Tapping the notification body opens RedirectActivity with the Play Store URL as an
            // extra.
            Intent redirectIntent = new Intent(this, RedirectActivity.class);
            redirectIntent.putExtra("playstoreurl", playStoreUrl);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

            // Adds the Intent that starts the Activity to the top of the stack
            stackBuilder.addNextIntentWithParentStack(redirectIntent);
            PendingIntent pendingIntent = null;
            // FLAG_IMMUTABLE only exists from API 23, so older devices get FLAG_UPDATE_CURRENT
            // alone.
            if(Build.VERSION.SDK_INT  >= Build.VERSION_CODES.M){
                pendingIntent =
                        stackBuilder.getPendingIntent(
                                0,
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                        );
            }
            else{
                pendingIntent =
                        stackBuilder.getPendingIntent(
                                0,
                                PendingIntent.FLAG_UPDATE_CURRENT
                        );
            }

            Log.i(TAG, "Firebase notify not false  " );
            // The receiver tells the events apart by action: "getIt" for Okay and the stars, and
            // "swiped" for a dismissal.
            Intent getItIntent = new Intent(this, FireBaseMessageReceiver.class);
            getItIntent.putExtra("playstoreurl", playStoreUrl);
            getItIntent.setAction("getIt");

            PendingIntent getItPendingIntent = null;
            // From API 31 every PendingIntent must state its mutability, so the flag depends on
            // the version.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                getItPendingIntent = PendingIntent.getBroadcast(
                        this, 0,
                        getItIntent, PendingIntent.FLAG_IMMUTABLE);
            }
            else{
                getItPendingIntent = PendingIntent.getBroadcast(
                        this, 0,
                        getItIntent, PendingIntent.FLAG_ONE_SHOT);
            }


            NotificationCompat.Action getitAction =
                    new NotificationCompat.Action.Builder(R.drawable.logo,
                            "Okay"
                            , getItPendingIntent)
                            .build();

            // Used as the delete intent below, so it fires when the user swipes the notification
            // away.
            Intent swipedIntent = new Intent(this, FireBaseMessageReceiver.class);
            swipedIntent.putExtra("playstoreurl", playStoreUrl);
            swipedIntent.setAction("swiped");

            PendingIntent swipedPendingIntent = null;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
                swipedPendingIntent =
                        PendingIntent.getBroadcast(this,
                                0,
                                swipedIntent, PendingIntent.FLAG_IMMUTABLE);
            }else{
                swipedPendingIntent =
                        PendingIntent.getBroadcast(this,
                                0,
                                swipedIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            }

            // The custom layout must contain the five_star and four_star views whose clicks are
            // wired below.
            RemoteViews rv = new RemoteViews(getPackageName(), R.layout.normal_notification);

            // Uses the same component and action as getItIntent, so a star click reaches the
            // receiver exactly like an Okay press.
            Intent starIntent = new Intent(this, FireBaseMessageReceiver.class);
            starIntent.putExtra("playstoreurl", playStoreUrl);
            starIntent.setAction("getIt");

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
                rv.setOnClickPendingIntent(R.id.five_star,
                        PendingIntent.getBroadcast(this, 0, starIntent, PendingIntent.FLAG_MUTABLE));
                rv.setOnClickPendingIntent(R.id.four_star,
                        PendingIntent.getBroadcast(this, 0, starIntent, PendingIntent.FLAG_MUTABLE));
            }
            else{
                rv.setOnClickPendingIntent(R.id.five_star,
                        PendingIntent.getBroadcast(this, 0, starIntent, PendingIntent.FLAG_CANCEL_CURRENT));
                rv.setOnClickPendingIntent(R.id.four_star,
                        PendingIntent.getBroadcast(this, 0, starIntent, PendingIntent.FLAG_CANCEL_CURRENT));
            }

            // The same string resource names the channel created below on API 26 and later.
            String channelID = getString(R.string.app_ratings);
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // setOnlyAlertOnce keeps a re-post under the same id from sounding again, and
            // setAutoCancel removes the notification once it is tapped.
            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(this, channelID)
                            .setSmallIcon(R.mipmap.ic_launcher_round)
                            .setOnlyAlertOnce(true)
                            .setSound(defaultSoundUri)
                            .setAutoCancel(true)
                            .setContentIntent(pendingIntent)
                            .addAction(getitAction)
                            .setDeleteIntent(swipedPendingIntent)
                            .setCustomContentView(rv)
            ;
            // A missing title or description leaves that field unset rather than showing "null".
            if(title != null) {
                notificationBuilder.setContentTitle(title);
            }
            if(description != null) {
                notificationBuilder.setContentText(description);
            }

            // Channels exist only from API 26. Creating a channel whose id already exists does not
            // reset the user's settings for it.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                CharSequence channelName = "App Reviews";
                int channelImportance = NotificationManager.IMPORTANCE_DEFAULT;

                NotificationChannel notificationChannel =
                        new NotificationChannel(channelID, channelName, channelImportance);
                notificationManager.createNotificationChannel(notificationChannel);
            }

            ImageLoaderConfiguration config = ImageLoaderConfiguration.createDefault(this);
            ImageLoader.getInstance().init(config);

            // A present imageurl delays posting until the bitmap arrives; a missing key makes
            // imageUrl null and the notification posts at once.
            if(imageUrl != null) {
                ImageLoader.getInstance().loadImage(imageUrl, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUrl, View view, FailReason failReason) {

                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bigPic) {

                        // bigLargeIcon(null) hides the large icon in the expanded view, so the
                        // picture is not shown twice.
                        notificationBuilder.setLargeIcon(bigPic).
                                setStyle(new NotificationCompat.BigPictureStyle()
                                        .bigPicture(bigPic)
                                        .bigLargeIcon(null));
                        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                });
            }
            else {
                notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
            }

        }

        // The cursor is only needed for the notify decision, so closing it here does not affect
        // the pending image callback.
        cursor.close();
    }

}
