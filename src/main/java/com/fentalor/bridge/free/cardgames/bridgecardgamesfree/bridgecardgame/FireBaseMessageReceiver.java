/*
 * Handles the actions fired from a notification's buttons or its dismissal and records each
 * outcome in the notifications table of the local "myDB" database, keyed by the "playstoreurl"
 * extra. The intent's action string decides what is written and whether the store link is opened.
 * An intent without extras writes nothing and only closes the database.
 */
package com.fentalor.bridge.free.cardgames.bridgecardgamesfree.bridgecardgame;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

public class FireBaseMessageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Toast is just to show the notification is caught
        Toast.makeText(context,"received",Toast.LENGTH_SHORT).show();
        Log.i("TAG","Firebase onreceive");
        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // openOrCreateDatabase creates the file if it is missing, but not the table. The
        // notifications table must already have url, clicked and never columns, or execSQL throws
        // SQLiteException.
        SQLiteDatabase db = context.openOrCreateDatabase("myDB",Context.MODE_PRIVATE ,null);

        Bundle bundle = intent.getExtras();
        if (bundle != null && !bundle.isEmpty()) {

            String action = intent.getAction();
                // If the extra is absent this is null, and the insert binds it as NULL.
                String notificationUrl=bundle.getString("playstoreurl");

                if(action != null) {
                    switch (action) {
                        // "never" and "getIt" store clicked=1 and cancel notification 9010, "never"
                        // also never=1; "swiped" stores clicked=0 and cancels nothing.
                        case "never":
                            db.execSQL("INSERT OR REPLACE INTO notifications(url,clicked,never) VALUES(?,?,?)", new Object[]{notificationUrl,1,1});
                            manager.cancel(FirebaseMessagingService.NOTIFICATION_ID);
                            break;
                        case "getIt":Log.i("TAG","Firebase notify getIt");
                            db.execSQL("INSERT OR REPLACE INTO notifications(url,clicked,never) VALUES(?,?,?)", new Object[]{notificationUrl,1,0});
                            Intent i = new Intent( Intent.ACTION_VIEW );
                            i.setData( Uri.parse( notificationUrl ) );
                            // NEW_TASK is required because a receiver's context is not an
                            // activity. NO_HISTORY keeps the opened page off the back stack.
                            i.setFlags( Intent.FLAG_ACTIVITY_NO_HISTORY );
                            i.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                            context.startActivity( i );
                            manager.cancel(FirebaseMessagingService.NOTIFICATION_ID);
                            Log.i("TAG","Firebase notify getIt 2");
                            break;
                        case "swiped":
                            db.execSQL("INSERT OR REPLACE INTO notifications(url,clicked,never) VALUES(?,?,?)", new Object[]{notificationUrl,0,0});
                            break;
                    }
                }
                else{
                    // Extras with no action write no row.
                    Toast.makeText(context,"null",Toast.LENGTH_SHORT).show();
                }
        }
        // The database is opened on every broadcast, even one without extras, so it is closed here
        // on every path.
        if(db.isOpen())
           db.close();
    }


}
