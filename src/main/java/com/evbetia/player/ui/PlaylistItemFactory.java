/*
 * Maps playlist item classes to presenter classes and builds a presenter for an item by
 * reflection. A static table, filled once when the class loads, is looked up by the item's exact
 * class, and the matching presenter is constructed with the playlist presenter. An unmapped item
 * or any construction failure yields an ErrorItemPresenter carrying a message, so callers always
 * get a presenter back.
 */
package com.evbetia.player.ui;

import com.evbetia.player.model.item.CompositeItem;
import com.evbetia.player.model.item.ErrorItem;
import com.evbetia.player.model.item.PhotoItem;
import com.evbetia.player.model.item.PlaylistItem;
import com.evbetia.player.model.item.VideoItem;
import com.evbetia.player.ui.item.CompositeItemPresenter;
import com.evbetia.player.ui.item.ErrorItemPresenter;
import com.evbetia.player.ui.item.PhotoItemPresenter;
import com.evbetia.player.ui.item.PlaylistItemPresenter;
import com.evbetia.player.ui.item.VideoItemPresenter;
import com.evbetia.player.util.CollectionsUtil;

import java.util.Map;

/**
 * creates presenters for items
 */
public class PlaylistItemFactory {

    protected static PlaylistItemFactory instance = new PlaylistItemFactory();
    /**
     * Keys are compared by exact Class, so a subclass of a mapped item type finds no entry.
     */
    private static Map<Class<? extends PlaylistItem<?>>, Class<? extends  PlaylistItemPresenter<?>>> playlistItemMap = CollectionsUtil.newHashMap();

    static {
        // Static initializers run in textual order, so this block has to stay after the map's
        // initializer.
        addPresenterMapping(ErrorItem.class, ErrorItemPresenter.class);
        addPresenterMapping(CompositeItem.class, CompositeItemPresenter.class);
        addPresenterMapping(PhotoItem.class, PhotoItemPresenter.class);
        addPresenterMapping(VideoItem.class, VideoItemPresenter.class);
    }

    protected PlaylistItemFactory() {
    }

    public PlaylistItemPresenter<?> createPresenter(PlaylistPresenter playlistPresenter, final PlaylistItem<?> item) {
        try {
            Class<? extends PlaylistItemPresenter<?>> itemClass = playlistItemMap.get(item.getClass());
            if (itemClass != null) {
                // Each mapped presenter class needs a constructor taking only a PlaylistPresenter;
                // a missing or failing one throws and ends in the catch below.
                return itemClass.getDeclaredConstructor(PlaylistPresenter.class).newInstance(playlistPresenter);
            } else
                return new ErrorItemPresenter(playlistPresenter, "no presenter for item '"+item.getType()+"'");
        } catch (Exception e) {
            // A null item also ends here, because getClass throws inside the try, giving the
            // message "error creating item: null".
            return new ErrorItemPresenter(playlistPresenter, "error creating item: " + e.getMessage());
        }
    }

    public static PlaylistItemFactory instance() {
        return instance;
    }

    private static <ItemClass extends PlaylistItem<?>> void addPresenterMapping(Class<ItemClass> modelClass, Class<? extends PlaylistItemPresenter<? extends ItemClass>> presenterClass) {
        // Registering the same item class again replaces the earlier presenter class.
        playlistItemMap.put(modelClass, presenterClass);
    }
}
