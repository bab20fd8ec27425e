package com.fentalor.bridge.free.cardgames.bridgecardgamesfree.bridgecardgame;

import java.util.ArrayList;

/**
 * The games server's answer to getgamesv2/cards, read by Gson: {"results": [CardBox, ...]}.
 */
public class AllData {
    ArrayList<CardBox> results;

    public ArrayList<CardBox> getResults() {
        return results;
    }
}
