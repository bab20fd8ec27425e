package com.fentalor.bridge.free.cardgames.bridgecardgamesfree.bridgecardgame;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The help screen that the game page opens with bridgeShowHelp: how bridge is played.
 */
public class BridgeHelpActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bridge_help);
    }
}
