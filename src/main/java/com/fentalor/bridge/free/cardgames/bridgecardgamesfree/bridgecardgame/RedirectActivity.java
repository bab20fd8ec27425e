/*
 * Turns a notification tap, identified by its "playstoreurl" extra, into either an in-app star
 * rating screen or a direct jump to that URL. onCreate does all the work once. First it logs the
 * URL as clicked in the notifications table of the private "myDB" database. Then, if the URL
 * contains a fixed marker string, it shows the star layout. Otherwise it opens the URL in another
 * app and closes itself.
 */
package com.fentalor.bridge.free.cardgames.bridgecardgamesfree.bridgecardgame;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class RedirectActivity extends AppCompatActivity {
    /**
     * Set only in the non-rating branch, from the same extra, just before it is parsed into the
     * view intent.
     */
    String url = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fullscreen flag is set before setContentView so the chosen layout is drawn without
        // the status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Without extras nothing below runs, so the activity stays open with no content and
        // nothing is recorded.
        if(getIntent().getExtras() != null){
            // A URL carrying the marker string selects the star screen; any other URL is opened
            // directly in the else branch.
            if(getIntent().getExtras().getString("playstoreurl",null).contains("32F0jdM")){
                Log.d("RedirectActivity","for review");
                setContentView(R.layout.layout_review);
                SQLiteDatabase myDB = this.openOrCreateDatabase("myDB", Context.MODE_PRIVATE,null);

                // The row stores clicked=1 and never=0 for this URL, and the database is closed
                // straight after this single write.
                myDB.execSQL("INSERT OR REPLACE INTO notifications(url,clicked,never) VALUES(?,?,?)", new Object[]{getIntent().getExtras().getString("playstoreurl",null),1,0});
                myDB.close();


                // Stars one to three behave identically: they thank the user, return to
                // MainActivity and finish. Nothing is saved to preferences and the store page is
                // not opened.
                findViewById(R.id.star1).setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        Toast.makeText(RedirectActivity.this,"Thanks for your feedback",Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(RedirectActivity.this, MainActivity.class);
                        startActivity(intent);
                        finish();


                    }
                });
                findViewById(R.id.star2).setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        Toast.makeText(RedirectActivity.this,"Thanks for your feedback",Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(RedirectActivity.this, MainActivity.class);
                        startActivity(intent);
                        finish();


                    }
                });
                findViewById(R.id.star3).setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        Toast.makeText(RedirectActivity.this,"Thanks for your feedback",Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(RedirectActivity.this, MainActivity.class);
                        startActivity(intent);
                        finish();

                    }
                });
                findViewById(R.id.star4).setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        // Stars four and five set "reviews" to 1 in "myPrefs". apply() writes
                        // asynchronously, so the value is visible in memory at once but may reach
                        // disk after the store page opens.
                        SharedPreferences preferences = getSharedPreferences("myPrefs", MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putInt("reviews",1);
                        editor.apply();
                        Toast.makeText(RedirectActivity.this,"Please review us on Google Play", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.fentalor.bridge.free.cardgames.bridgecardgamesfree.bridgecardgame"));
                        // This activity is not finished here, so pressing back from the store page
                        // returns to the star screen.
                        startActivity(intent);

                    }
                });

                findViewById(R.id.star5).setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        // a review
                        SharedPreferences preferences = getSharedPreferences("myPrefs", MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putInt("reviews",1);
                        editor.apply();
                        Toast.makeText(RedirectActivity.this,"Please review us on Google Play", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.fentalor.bridge.free.cardgames.bridgecardgamesfree.bridgecardgame"));
                        startActivity(intent);

                    }
                });
            } else {

                // Records the click exactly as the rating branch does, before leaving the app.
                SQLiteDatabase myDB = this.openOrCreateDatabase("myDB", Context.MODE_PRIVATE, null);

                myDB.execSQL("INSERT OR REPLACE INTO notifications(url,clicked,never) VALUES(?,?,?)", new Object[]{getIntent().getExtras().getString("playstoreurl", null), 1, 0});
                myDB.close();

                Intent intent = new Intent(Intent.ACTION_VIEW);
                url = getIntent().getExtras().getString("playstoreurl", null);
                // The extra is parsed as it stands, so its scheme decides which app handles the
                // view intent.
                intent.setData(Uri.parse(url));
                startActivity(intent);
                // Finishing right after startActivity removes this screen from the back stack, so
                // back from the opened page skips it.
                finish();
            }

        }



    }
}
