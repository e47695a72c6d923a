// Stand-in for the Kaltura tvplayer library, which is not served to this build.
// The player owns a plain black view where the Kaltura renderer would draw; it fetches and decodes
// nothing. Loads complete at once without error, and play/pause/stop only change its state.
package com.kaltura.tvplayer;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.kaltura.tvplayer.playlist.OVPPlaylistIdOptions;
import com.kaltura.tvplayer.playlist.OVPPlaylistOptions;

public class KalturaPlayer {

    public enum Type {
        ovp
    }

    /** Called when a playlist load ends; error is null on success. */
    public interface OnPlaylistControllerListener {
        void onPlaylistControllerComplete(Object playlistController, Exception error);
    }

    private final Context context;
    private View playerView;
    private boolean playing;

    protected KalturaPlayer(Context context) {
        this.context = context;
    }

    /** Creates the player view with the given layout size (-1 fills the parent). */
    public void setPlayerView(int width, int height) {
        playerView = new View(context);
        playerView.setBackgroundColor(Color.BLACK);
        playerView.setLayoutParams(new ViewGroup.LayoutParams(width, height));
    }

    public View getPlayerView() {
        return playerView;
    }

    public void loadPlaylist(OVPPlaylistOptions options, OnPlaylistControllerListener listener) {
        listener.onPlaylistControllerComplete(null, null);
    }

    public void loadPlaylistById(OVPPlaylistIdOptions options, OnPlaylistControllerListener listener) {
        listener.onPlaylistControllerComplete(null, null);
    }

    public void play() {
        playing = true;
    }

    public void pause() {
        playing = false;
    }

    public void stop() {
        playing = false;
    }

    public void destroy() {
        playing = false;
        playerView = null;
    }
}
