/*
 * Image view contract that loads a picture from a file path at a requested size and reports
 * success or an error string to its listener.
 */
package com.evbetia.player.ui.view;

public interface IFileImageView extends IImageView {

    public static interface IImageLoadListener {
        void onSuccess(IFileImageView imageView);
        void onFailure(IFileImageView imageView, String error);
    }

    void setImageLoadListener(IImageLoadListener l);

    IImageLoadListener getImageLoadListener();

    void loadImage(String filePath, int width, int height, boolean keepAspectRatio);
}
