/*
 * Binds a list of CardBox games to a grid of item_game views. Each holder shows the game's name
 * and loads its thumb through the shared Universal Image Loader instance. Tapping an item starts
 * an ACTION_VIEW intent for the game's link. The constructor initializes that loader the first
 * time an adapter is built, so every later displayImage call finds it ready.
 */
package com.fentalor.bridge.free.cardgames.bridgecardgamesfree.bridgecardgame;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.Vector;

/**
 * The online games grid: one item per game, its thumb and its name; a tap opens the game's link.
 * The cards vector and the kind ("image") come in beside the list, which holds what is shown.
 */
public class RecycleViewAdapter extends RecyclerView.Adapter<RecycleViewAdapter.GameHolder> {
    private final Context context;
    /**
     * Kept by reference, not copied, so the item count and each bind read whatever the caller's
     * list holds at that moment; the adapter itself only reads it.
     */
    private final ArrayList<CardBox> games;

    public RecycleViewAdapter(Context context, ArrayList<CardBox> games, Vector<Object> cards, String kind) {
        this.context = context;
        this.games = games;
        // The loader is one instance for the whole process, and displayImage needs it initialized;
        // the check makes only the first adapter call init, so building another adapter does not
        // init it twice.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context));
        }
    }

    @NonNull
    @Override
    public GameHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the item view itself.
        return new GameHolder(LayoutInflater.from(context).inflate(R.layout.item_game, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull GameHolder holder, int position) {
        CardBox game = games.get(position);
        holder.name.setText(game.getName());
        ImageLoader.getInstance().displayImage(game.getThumb(), holder.thumb);
        // The listener is set again on every bind, so a recycled holder opens the link of the game
        // it shows now, not the one it showed before.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(game.getLink())));
            }
        });
    }

    @Override
    public int getItemCount() {
        return games.size();
    }

    /**
     * Looks up the two views once per inflated item, so binding does not search the view tree
     * again.
     */
    static class GameHolder extends RecyclerView.ViewHolder {
        final ImageView thumb;
        final TextView name;

        GameHolder(View itemView) {
            super(itemView);
            thumb = itemView.findViewById(R.id.game_thumb);
            name = itemView.findViewById(R.id.game_name);
        }
    }
}
