/*
 * Process-wide registry that maps the objectType strings found in serialized content to the widget
 * model classes that parse them. The single instance is built eagerly, and its constructor
 * registers the built-in types. GsonContentAdapter asks getModelClass for the class of each widget
 * JSON object and turns an unmatched type into an error widget. registerWidget stays public, so
 * more types can be added to the same map after construction.
 */
package com.evbetia.player.model.widget;

import com.evbetia.player.model.widget.base.GroupWidgetModel;
import com.evbetia.player.model.widget.base.SocialImage;
import com.evbetia.player.model.widget.base.SocialMediaWidgetModel;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.model.widget.base.render.DateRenderWidgetModel;
import com.evbetia.player.model.widget.base.render.PhotoRenderWidgetModel;
import com.evbetia.player.model.widget.base.render.TextRenderWidgetModel;
import com.evbetia.player.model.widget.embed.EmbedCreativeWidgetModel;
import com.evbetia.player.model.widget.facebook.FacebookAlbumGroupWidgetModel;
import com.evbetia.player.model.widget.facebook.FacebookAlbumWidgetModel;
import com.evbetia.player.model.widget.ftp.FtpWidgetModel;
import com.evbetia.player.model.widget.instagram.InstagramGroupWidgetModel;
import com.evbetia.player.model.widget.instagram.InstagramWidgetModel;
import com.evbetia.player.model.widget.kaltura.KalturaPlaylistWidgetModel;
import com.evbetia.player.model.widget.kaltura.KalturaWidgetModel;
import com.evbetia.player.model.widget.rss.RssGroupWidgetModel;
import com.evbetia.player.model.widget.rss.RssScrollWidgetModel;
import com.evbetia.player.model.widget.servead.ServeAdWidgetModel;
import com.evbetia.player.model.widget.touch.TouchWidgetModel;
import com.evbetia.player.model.widget.twitter.TwitterGroupWidgetModel;
import com.evbetia.player.model.widget.twitter.TwitterScrollWidgetModel;
import com.evbetia.player.model.widget.yammer.YammerGroupWidgetModel;
import com.evbetia.player.model.widget.yammer.YammerScrollWidgetModel;
import com.evbetia.player.util.ClassFactory;

import java.util.Map;

public class WidgetModelFactory {

    /**
     * Backing store of the name-to-class mapping; every lookup and registration in this class goes
     * through it.
     */
    private ClassFactory<String, WidgetModel<?>> modelClasses = new ClassFactory<String, WidgetModel<?>>();
    /**
     * Created during class initialization, so the JVM runs the constructor once before getInstance
     * can return the instance.
     */
    private static WidgetModelFactory instance = new WidgetModelFactory();

    /**
     * Private so the static instance is the only one. Keys must match the objectType values
     * exactly, including their leading "::" or "..." prefixes.
     */
    private WidgetModelFactory() {
        registerWidget("::CreativeRootPlayerVO", RootWidgetModel.class);
        registerWidget("::TextPlayerVO", TextWidgetModel.class);
        // Two keys may share one class: both text variants are parsed as TextWidgetModel.
        registerWidget("::TextSimplePlayerVO", TextWidgetModel.class);
        registerWidget("::PhotoPlayerVO", PhotoWidgetModel.class);
        registerWidget("::VideoPlayerVO", VideoWidgetModel.class);
        registerWidget("::SlideshowPlayerVO", SlideshowWidgetModel.class);
        registerWidget("::TickerPlayerVO", TickerWidgetModel.class);
        registerWidget("::RssPlayerVO", RssScrollWidgetModel.class);
        registerWidget("::RssGroupPlayerVO", RssGroupWidgetModel.class);
        // Keys are matched as literal strings, so the "...twitter::" form here is a different key
        // from a plain "::" one.
        registerWidget("...twitter::TwitterScrollPlayerVO", TwitterScrollWidgetModel.class);
        registerWidget("...twitter::TwitterGroupPlayerVO", TwitterGroupWidgetModel.class);
        registerWidget("::ClockPlayerVO", ClockWidgetModel.class);
        registerWidget("::CountdownPlayerVO", CountdownWidgetModel.class);
        registerWidget("::WebPagePlayerVO", WebpageWidgetModel.class);
        registerWidget("::YouTubePlayerVO", YoutubeWidgetModel.class);
        registerWidget("::ShapePlayerVO", ShapeWidgetModel.class);
        registerWidget("::PollsPlayerVO", PollWidgetModel.class);
        registerWidget("::WeatherPlayerVO", WeatherWidgetModel.class);
        registerWidget("...facebook::FacebookAlbumPlayerVO", FacebookAlbumWidgetModel.class);
        registerWidget("...facebook::FacebookAlbumGroupPlayerVO", FacebookAlbumGroupWidgetModel.class);
        registerWidget("...instagram::InstagramPlayerVO", InstagramWidgetModel.class);
        registerWidget("...instagram::InstagramGroupPlayerVO", InstagramGroupWidgetModel.class);
        registerWidget("...yammer::YammerScrollPlayerVO", YammerScrollWidgetModel.class);
        registerWidget("...yammer::YammerGroupPlayerVO", YammerGroupWidgetModel.class);
        // Not every registered class has a name ending in WidgetModel; SocialImage is registered
        // the same way as the others.
        registerWidget("::SocialImagePlayerVO", SocialImage.class);
        registerWidget("::UstreamPlayerVO", UstreamWidgetModel.class);
        registerWidget("::QueuePlayerVO", QueueWidgetModel.class);
        registerWidget("::TouchPlayerVO", TouchWidgetModel.class);
        registerWidget("::WebImagePlayerVO", WebImageWidgetModel.class);
        registerWidget("::WebVideoPlayerVO", WebVideoWidgetModel.class);
        registerWidget("::FtpPlayerVO", FtpWidgetModel.class);
        registerWidget("::EmbedCreativePlayerVO", EmbedCreativeWidgetModel.class);
        registerWidget("::VideoCapturePlayerVO", VideoCaptureWidgetModel.class);
        registerWidget("::GroupPlayerVO", GroupWidgetModel.class);
        registerWidget("::ServeAdPlayerVO", ServeAdWidgetModel.class);
        registerWidget("::KalturaPlayerVO", KalturaWidgetModel.class);
        registerWidget("::KalturaPlaylistPlayerVO", KalturaPlaylistWidgetModel.class);
        registerWidget("...render::TextRenderPlayerVO", TextRenderWidgetModel.class);
        registerWidget("...render::DateRenderPlayerVO", DateRenderWidgetModel.class);
        registerWidget("...render::PhotoRenderPlayerVO", PhotoRenderWidgetModel.class);
        registerWidget("...social::SocialMediaPlayerVO", SocialMediaWidgetModel.class);
    }

    /**
     * Returns whatever the class factory holds for the name; GsonContentAdapter treats a null
     * result as an unsupported element.
     */
    public Class<? extends WidgetModel<?>> getModelClass(String name) {
        return modelClasses.getClassBy(name);
    }

    /**
     * Registration goes straight to the shared class factory, so it affects every later lookup
     * through the singleton.
     */
    public void registerWidget(String name, Class<? extends WidgetModel<?>> model) {
        modelClasses.registerClass(name, model);
    }

    /**
     * Exposes the class factory's full name-to-class view.
     */
    public Map<String, Class<? extends WidgetModel<?>>> getAll() {
        return modelClasses.getAll();
    }

    /**
     * Accessor for the eagerly built singleton; no lazy creation happens here.
     */
    public static WidgetModelFactory getInstance() {
        return instance;
    }

}
