/*
 * Maps each widget model class to the widget class that renders it, holding the pairs in a
 * ClassFactory. The constructor registers the built-in pairs and then adds the error widget. Two
 * abstract methods let subclasses choose the widget classes for shape and social image models.
 * getWidgetClass answers lookups from that table, and registerWidget lets callers add pairs after
 * construction. Several model classes share one widget class, so the mapping is many-to-one.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.widget.ClockWidgetModel;
import com.evbetia.player.model.widget.CountdownWidgetModel;
import com.evbetia.player.model.widget.PhotoWidgetModel;
import com.evbetia.player.model.widget.PollWidgetModel;
import com.evbetia.player.model.widget.QueueWidgetModel;
import com.evbetia.player.model.widget.RootWidgetModel;
import com.evbetia.player.model.widget.ShapeWidgetModel;
import com.evbetia.player.model.widget.SlideshowWidgetModel;
import com.evbetia.player.model.widget.TextWidgetModel;
import com.evbetia.player.model.widget.TickerWidgetModel;
import com.evbetia.player.model.widget.UstreamWidgetModel;
import com.evbetia.player.model.widget.VideoCaptureWidgetModel;
import com.evbetia.player.model.widget.VideoWidgetModel;
import com.evbetia.player.model.widget.WeatherWidgetModel;
import com.evbetia.player.model.widget.WebImageDataWidgetModel;
import com.evbetia.player.model.widget.WebImageWidgetModel;
import com.evbetia.player.model.widget.WebVideoWidgetModel;
import com.evbetia.player.model.widget.WebpageWidgetModel;
import com.evbetia.player.model.widget.YoutubeWidgetModel;
import com.evbetia.player.model.widget.base.ErrorWidgetModel;
import com.evbetia.player.model.widget.base.GroupWidgetModel;
import com.evbetia.player.model.widget.base.SocialImage;
import com.evbetia.player.model.widget.base.SocialMediaWidgetModel;
import com.evbetia.player.model.widget.base.WebImage;
import com.evbetia.player.model.widget.base.WebVideo;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.model.widget.base.render.DateRenderWidgetModel;
import com.evbetia.player.model.widget.base.render.PhotoRenderWidgetModel;
import com.evbetia.player.model.widget.base.render.TextRenderWidgetModel;
import com.evbetia.player.model.widget.embed.EmbedCreativeWidgetModel;
import com.evbetia.player.model.widget.facebook.FacebookAlbumGroupWidgetModel;
import com.evbetia.player.model.widget.facebook.FacebookAlbumWidgetModel;
import com.evbetia.player.model.widget.ftp.FtpMedia;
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
import com.evbetia.player.ui.widget.base.GroupWidget;
import com.evbetia.player.ui.widget.base.SocialMediaWidget;
import com.evbetia.player.ui.widget.base.render.DateRenderWidget;
import com.evbetia.player.ui.widget.base.render.PhotoRenderWidget;
import com.evbetia.player.ui.widget.base.render.TextRenderWidget;
import com.evbetia.player.ui.widget.embed.EmbedCreativeWidget;
import com.evbetia.player.ui.widget.kaltura.KalturaPlaylistWidget;
import com.evbetia.player.ui.widget.kaltura.KalturaWidget;
import com.evbetia.player.ui.widget.touch.TouchWidget;
import com.evbetia.player.util.ClassFactory;

import java.util.Map;

public abstract class DefaultWidgetFactory implements IWidgetMapper {

    /**
     * Lookup table keyed by model class. Every registration and lookup goes through it, so it is
     * the single source for getWidgetClass and getAll.
     */
    private ClassFactory<Class<? extends WidgetModel<?>>, IWidget<?>> widgetClasses = new ClassFactory<Class<? extends WidgetModel<?>>, IWidget<?>>();

    /**
     * Runs inside subclass construction, before subclass field initialisers. getShapeWidgetClass
     * and getSocialImageWidgetClass are therefore called while subclass instance fields are not
     * yet set, and their implementations must not depend on them.
     */
    protected DefaultWidgetFactory() {

        registerWidget(RootWidgetModel.class, RootWidget.class);
        registerWidget(TextWidgetModel.class, TextWidget.class);
        registerWidget(PhotoWidgetModel.class, PhotoWidget.class);
        registerWidget(VideoWidgetModel.class, VideoWidget.class);
        registerWidget(SlideshowWidgetModel.class, SlideshowWidget.class);
        registerWidget(TickerWidgetModel.class, TickerWidget.class);
        registerWidget(RssScrollWidgetModel.class, RssScrollWidget.class);
        registerWidget(RssGroupWidgetModel.class, RssGroupWidget.class);
        registerWidget(TwitterScrollWidgetModel.class, TwitterScrollWidget.class);
        registerWidget(TwitterGroupWidgetModel.class, TwitterGroupWidget.class);
        registerWidget(ClockWidgetModel.class, ClockWidget.class);
        registerWidget(CountdownWidgetModel.class, CountdownWidget.class);
        registerWidget(WebpageWidgetModel.class, WebpageWidget.class);
        registerWidget(YoutubeWidgetModel.class, YoutubeWidget.class);
        // Shape models get a widget class chosen by the concrete factory rather than a fixed one.
        registerWidget(ShapeWidgetModel.class, getShapeWidgetClass());
        registerWidget(PollWidgetModel.class, PollWidget.class);
        registerWidget(WeatherWidgetModel.class, WeatherWidget.class);

        // Stand-alone web image and video items use the same widget classes as the
        // WebImageDataWidgetModel and WebVideoWidgetModel entries below.
        registerWidget(WebImage.class, WebImageWidget.class);
        registerWidget(WebVideo.class, WebVideoWidget.class);

        registerWidget(FacebookAlbumWidgetModel.class, FacebookAlbumWidget.class);
        registerWidget(FacebookAlbumGroupWidgetModel.class, FacebookAlbumGroupWidget.class);
        registerWidget(InstagramWidgetModel.class, InstagramWidget.class);
        registerWidget(InstagramGroupWidgetModel.class, InstagramGroupWidget.class);

        registerWidget(YammerScrollWidgetModel.class, YammerScrollWidget.class);
        registerWidget(YammerGroupWidgetModel.class, YammerGroupWidget.class);

        // Social image models also take their widget class from the concrete factory.
        registerWidget(SocialImage.class, getSocialImageWidgetClass());

        // Ustream models reuse the web page widget rather than a class of their own.
        registerWidget(UstreamWidgetModel.class, WebpageWidget.class);
        registerWidget(QueueWidgetModel.class, QueueWidget.class);
        registerWidget(TouchWidgetModel.class, TouchWidget.class);

        // Unlike WebImageDataWidgetModel, the stand-alone web image model gets its own widget
        // class.
        registerWidget(WebImageWidgetModel.class, WebImageStandaloneWidget.class);
        registerWidget(WebImageDataWidgetModel.class, WebImageWidget.class);
        registerWidget(WebVideoWidgetModel.class, WebVideoWidget.class);

        registerWidget(FtpWidgetModel.class, FtpWidget.class);
        // FTP image and video items map to the nested widget classes declared inside FtpWidget.
        registerWidget(FtpMedia.FtpImage.class, FtpWidget.FtpImageWidget.class);
        registerWidget(FtpMedia.FtpVideo.class, FtpWidget.FtpVideoWidget.class);
        registerWidget(EmbedCreativeWidgetModel.class, EmbedCreativeWidget.class);
        registerWidget(VideoCaptureWidgetModel.class, VideoCaptureWidget.class);

        // Generic group and social media models are registered alongside their specialised
        // subclasses, each with its own widget class.
        registerWidget(GroupWidgetModel.class, GroupWidget.class);
        registerWidget(ServeAdWidgetModel.class, ServeAdWidget.class);

        registerWidget(KalturaWidgetModel.class, KalturaWidget.class);
        registerWidget(KalturaPlaylistWidgetModel.class, KalturaPlaylistWidget.class);

        registerWidget(TextRenderWidgetModel.class, TextRenderWidget.class);
        registerWidget(DateRenderWidgetModel.class, DateRenderWidget.class);
        registerWidget(PhotoRenderWidgetModel.class, PhotoRenderWidget.class);
        registerWidget(SocialMediaWidgetModel.class, SocialMediaWidget.class);

        // Called last, so the error pair is added after all regular pairs.
        registerSystemWidgets();
    }

    /**
     * Delegates straight to the table; what it returns for an unregistered class depends on
     * ClassFactory.getClassBy.
     */
    @Override
    public Class<? extends IWidget<?>> getWidgetClass(Class<? extends WidgetModel<?>> modelClass) {
        return widgetClasses.getClassBy(modelClass);
    }


    /**
     * Public, so code holding the factory can add pairs beyond the defaults.
     */
    public void registerWidget(Class<? extends WidgetModel<?>> modelClass, Class<? extends IWidget<?>> widgetClass) {
        widgetClasses.registerClass(modelClass, widgetClass);
    }

    private void registerSystemWidgets() {
        // Uses registerRawClass instead of registerWidget, bypassing its generic bounds;
        // ErrorWidget extends the raw WidgetBase type.
        widgetClasses.registerRawClass(ErrorWidgetModel.class, ErrorWidget.class);
    }

    /**
     * Exposes the table's current pairs as returned by ClassFactory.getAll.
     */
    public Map<Class<? extends WidgetModel<?>>, Class<? extends IWidget<?>>> getAll() {
        return widgetClasses.getAll();
    }

    /**
     * Both hooks are invoked from the constructor, so each must return a class without relying on
     * subclass state.
     */
    protected abstract Class<? extends IWidget<? extends ShapeWidgetModel>> getShapeWidgetClass();
    protected abstract Class<? extends IWidget<? extends SocialImage>> getSocialImageWidgetClass();
}
