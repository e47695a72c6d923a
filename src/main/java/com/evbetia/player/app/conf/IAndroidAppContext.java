/*
 * Extends the application context with Android-specific access: the platform Context, cache
 * directories by path, application services, and the current player activity. It also covers video
 * loop, transition and presentation modes, plus upgrade and fast restart flags that are set,
 * queried and cleared through separate calls.
 */
package com.evbetia.player.app.conf;

import android.app.Activity;
import android.content.Context;

import com.evbetia.player.app.ViewerActivity;
import com.evbetia.player.app.services.IApplicationServices;
import com.evbetia.player.platform.impl.ui.view.video.VideoLoopMode;
import com.evbetia.player.platform.impl.ui.view.video.VideoTransitionMode;

import java.io.File;

public interface IAndroidAppContext extends IAppContext {

    Context getContext();

    File getCacheDirectory(String path);

    IApplicationServices getApplicationServices();

    void setPlayerActivity(ViewerActivity activity);

    Activity getCurrentPlayer();

    VideoLoopMode getVideoLoopMode();
    VideoTransitionMode getVideoTransitionMode();
    VideoTransitionMode getVideoPresentationMode();

    void updateVideoLoopMode();

    void updateVideoTransitionMode();

    void setUpgradeRestart();

    boolean isUpgradeRestart();

    boolean clearUpgradeRestart();

    void setFastRestart();

    boolean clearFastRestart();

}
