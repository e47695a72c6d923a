/*
 * Declares accessors for the shared services that IAppContext inherits. These are the content
 * service factory, cache manager, player API client, player and user-profile property stores,
 * media preprocessor, player status, update manager, remote-events executor and store, shared
 * store, access and user services, and report manager.
 */
package com.evbetia.player.app.conf;

import com.evbetia.player.app.api.IPlayerApiServiceClient;
import com.evbetia.player.app.report.IReportManager;
import com.evbetia.player.app.service.content.AppContentService;
import com.evbetia.player.app.service.user.IAccessService;
import com.evbetia.player.app.service.user.UserService;
import com.evbetia.player.app.status.PlayerStatus;
import com.evbetia.player.app.store.IPropertyStore;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.model.propstore.RemoteEventPropertiesStore;
import com.evbetia.player.model.update.IMediaProcessor;
import com.evbetia.player.model.update.IThreadManager;

import java.util.concurrent.ScheduledExecutorService;

public interface IDependenciesProvider {

    AppContentService createAppContentService();

    IContentCacheManager getCacheManager();

    IPlayerApiServiceClient getPlayerApi();

    IPropertyStore getPlayerStore();

    IPropertyStore getUserProfileProperties();

    IMediaProcessor getMediaPreprocessor();

    PlayerStatus getPlayerStatus();

    IThreadManager getUpdateManager();

    /**
     * As a ScheduledExecutorService, this lets callers schedule delayed or repeating remote-event
     * tasks.
     */
    ScheduledExecutorService getRemoteEventsExecutor();

    RemoteEventPropertiesStore getRemoteEventPropertiesStore();

    SharedStore getSharedStore();

    IAccessService getAccessService();

    UserService getUserService();

    IReportManager getReportManager();
}
