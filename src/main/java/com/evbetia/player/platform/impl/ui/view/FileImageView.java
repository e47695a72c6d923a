/*
 * An ImageView that loads an image file through the app's update manager and shows it later.
 * loadImage submits a BitmapDecoder, which reads the file's bounds, picks a power-of-two subsample
 * and decodes. It stores the bitmap through the synchronized setDecodedBitmap, then posts a task
 * through the platform UI invoker that calls updateDecodedBitmap and the listener's onSuccess. An
 * error at any stage ends in onFailure. destroy shares the view's lock with both bitmap methods,
 * so a bitmap that arrives after destroy is recycled instead of shown.
 */
package com.evbetia.player.platform.impl.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.platform.impl.ui.bridge.ViewBridge;
import com.evbetia.player.ui.view.IFileImageView;
import com.evbetia.player.ui.view.ScaleAlignment;

import java.io.File;
import java.lang.ref.WeakReference;

public class FileImageView extends ImageView {
	FileImageViewBridge viewBridge;
	IFileImageView.IImageLoadListener imageLoadListener;
	Bitmap decodedBitmap;
	/**
	 * Volatile because the decoder task reads it without taking the view's lock.
	 */
	private volatile boolean isDestroyed = false;

	public FileImageView(Context context) {
		super(context);
		viewBridge = new FileImageViewBridge(this);
	}
	/**
	 * If destroy has already run, the new bitmap is recycled at once rather than stored.
	 */
	private synchronized void setDecodedBitmap(Bitmap bitmap) {
		if (!isDestroyed) {
			decodedBitmap = bitmap;
		} else {
			bitmap.recycle();
		}
	}
	/**
	 * Applies the bitmap only when keepAspectRatio is set and both per-axis alignments from the
	 * two-argument setScaleType are present; it picks scaleTypeX or scaleTypeY from how the image
	 * fits the target box.
	 */
	private synchronized void updateDecodedBitmap(int actualWidth, int actualHeight, boolean keepAspectRatio) {
		if (!isDestroyed) {
			if (decodedBitmap != null) {
				if (keepAspectRatio && decodedBitmap.getWidth()!=0 && decodedBitmap.getHeight()!=0 && viewBridge.scaleTypeX != null && viewBridge.scaleTypeY!=null) {
					float sx = (float) actualWidth / (float) decodedBitmap.getWidth();
					float sy = (float) actualHeight / (float) decodedBitmap.getHeight();
					// Example: a 200x100 bitmap for 400x300 gives sx 2 and sy 3. 100*2=200 is not
					// above 300.01, but 200*3=600 is above 400.01, so scaleTypeY is used. The 0.01
					// slack stops float rounding from picking a side when the ratios match, and if
					// neither test holds the scale type is left unchanged.
					if (decodedBitmap.getHeight() * sx > actualHeight + 0.01F) {
						viewBridge.setScaleType(viewBridge.scaleTypeX);
					} else if (decodedBitmap.getWidth() * sy > actualWidth + 0.01F) {
						viewBridge.setScaleType(viewBridge.scaleTypeY);
					}
				}
				setImageBitmap(decodedBitmap);
			}
			// Cleared once handed over, so the field never holds a bitmap the view is showing, and
			// a repeated call sets nothing.
			decodedBitmap = null;
		} else {
			if (decodedBitmap != null) {
				decodedBitmap.recycle();
				decodedBitmap = null;
			}
		}
	}

	public void loadImage(String filePath, int actualWidth, int actualHeight, boolean keepAspectRatio) {
		try {
			AppContext.getInstance().getUpdateManager().execute(new BitmapDecoder(filePath, this, actualWidth, actualHeight, keepAspectRatio));
		} catch (Throwable ex) {
			// This path covers only failure to submit the task; it reports to the listener on the
			// caller's thread, falling back to toString when the message is null.
			try {
				String exMsg = ex.getMessage();
				if (exMsg == null) {
					exMsg = ex.toString();
				}
				AppContext.logger().error(this, "error while loading image "+exMsg);
				if (imageLoadListener!=null) {
					imageLoadListener.onFailure(getFileImageViewBridge(), exMsg);
				}
			} catch (Exception ex2) {
				AppContext.logger().error(this, "error "+ex2.getMessage()+" while calling loading image listener, "+ex2.getMessage());
			}
		}
	}
	/**
	 * Runs under the same lock as the bitmap setters, so a decode that finishes afterwards sees
	 * isDestroyed and recycles its bitmap.
	 */
	public synchronized void destroy() {
		AppContext.logger().trace(this, "destroy()");
		setImageBitmap(null);
		setImageDrawable(null);
		setImageResource(0);
		if (decodedBitmap!=null) {
			decodedBitmap.recycle();
			decodedBitmap = null;
		}
		isDestroyed = true;
	}

	public FileImageViewBridge getFileImageViewBridge() {
		return viewBridge;
	}

	public class FileImageViewBridge extends ViewBridge implements IFileImageView {
		/**
		 * Read only by updateDecodedBitmap; both stay null until the two-argument setScaleType is
		 * called.
		 */
		ScaleAlignment scaleTypeX, scaleTypeY;

		public FileImageViewBridge(FileImageView view) {
			super(view);
		}
		@Override
		public void loadImage(String assetFilePath, int fileActualWidth, int fileActualHeight, boolean keepAspectRatio) {
			FileImageView.this.loadImage(assetFilePath, fileActualWidth, fileActualHeight, keepAspectRatio);
		}
		@Override
		public void setImageLoadListener(IImageLoadListener listener) {
			imageLoadListener = listener;
		}
		@Override
		public IImageLoadListener getImageLoadListener() {
			return imageLoadListener;
		}
		@Override
		public void setKeepAspectRatio(boolean b) {
			// true keeps proportions with FIT_CENTER; false stretches to fill with FIT_XY.
			FileImageView.this.setScaleType(b ? ScaleType.FIT_CENTER : ScaleType.FIT_XY);
		}
		@Override
		public void setScaleType(ScaleAlignment pScaleType) {
			FileImageView.this.setScaleType(getNativeScale(pScaleType));
		}
		@Override
		public void setScaleType(ScaleAlignment forWidth, ScaleAlignment forHeight) {
			scaleTypeX = forWidth;
			scaleTypeY = forHeight;
		}

		/**
		 * Any alignment other than the three listed maps to FIT_CENTER.
		 */
		public ScaleType getNativeScale(ScaleAlignment scaleType) {
			ScaleType nativeScaleType = ScaleType.FIT_CENTER;
			switch (scaleType) {
			case FIT_XY:
				nativeScaleType = ScaleType.FIT_XY;
				break;
			case FIT_START:
				nativeScaleType = ScaleType.FIT_START;
				break;
			case FIT_END:
				nativeScaleType = ScaleType.FIT_END;
				break;
			}
			return nativeScaleType;
		}
		@Override
		public void destroy() {
			FileImageView.this.destroy();
		}
		@Override
		public double getOriginalHeight() {
			// Both sizes come from the drawable now shown, so they reflect any subsampling and not
			// the file's own pixel size.
			return FileImageView.this.getDrawable().getIntrinsicHeight();
		}
		@Override
		public double getOriginalWidth() {
			return FileImageView.this.getDrawable().getIntrinsicWidth();
		}
	}
	/**
	 * Holds the view only weakly, so a queued decode does not keep a discarded view alive.
	 */
	private static class BitmapDecoder implements Runnable {
		String path;
		WeakReference<FileImageView> sourceRef;

		int actualWidth;
		int actualHeight;
		boolean keepAspectRatio;

		public BitmapDecoder(String path, FileImageView view, int pActualWidth, int pActualHeight, boolean pKeepAspectRatio) {
			this.path = path;
			this.sourceRef = new WeakReference<FileImageView>(view);
			this.actualWidth = pActualWidth;
			this.actualHeight = pActualHeight;
			this.keepAspectRatio = pKeepAspectRatio;
		}
		@Override
		public void run() {
			FileImageView view = sourceRef.get();
			// If the view was collected before the task ran, nothing is decoded and no listener is
			// called.
			if (view!=null) {
				try {
					Bitmap decodedBitmap = decodeBitmap(path, actualWidth, actualHeight, keepAspectRatio);
					view.setDecodedBitmap(decodedBitmap);
					// The bitmap was already recycled by setDecodedBitmap in this case, so the UI
					// step is skipped.
					if (view.isDestroyed) {
						return;
					}
					Platform.INSTANCE.createUIInvoker(new Runnable() {
						@Override
						public void run() {
							// The UI task reads the reference once and then clears it, so the view
							// is touched by a single follow-up only.
							FileImageView view = sourceRef!=null ? sourceRef.get() : null;
							if (sourceRef!=null) {
								sourceRef.clear();
							}
							sourceRef = null;
							if (view!=null) {
								try {
									view.updateDecodedBitmap(actualWidth, actualHeight, keepAspectRatio);
									IFileImageView.IImageLoadListener listener = view.imageLoadListener;
									if (listener!=null) {
										listener.onSuccess(view.getFileImageViewBridge());
									}
								} catch (Exception ex) {
									AppContext.logger().error(this, "error updating decoded bitmap ", ex);
								}
							}
						}
					}).start();
				} catch (final Throwable ex) {
					// Throwable is caught so decode errors beyond exceptions still reach onFailure
					// instead of ending the task silently.
					AppContext.logger().error(this, "error decoding bitmap ", ex);

					final IFileImageView.IImageLoadListener listener = view.imageLoadListener;
					if (listener!=null) {
						Platform.INSTANCE.createUIInvoker(new Runnable() {
							@Override
							public void run() {
								FileImageView view = sourceRef!=null ? sourceRef.get() : null;
								if (sourceRef!=null) {
									sourceRef.clear();
								}
								sourceRef = null;
								if (view!=null) {
									IFileImageView.IImageLoadListener listener = view.imageLoadListener;
									if (listener!=null) {
										try {
											listener.onFailure(view.getFileImageViewBridge(), ex.getMessage());
										} catch (Exception ex) {
											AppContext.logger().error(this, "error calling onFailure listener", ex);
										}
									}
								}
							}
						}).start();
					}
				}
			}
		}

		/**
		 * Two passes: the first, with inJustDecodeBounds, fills in only outWidth and outHeight,
		 * and the second decodes pixels at the sample size computed from them.
		 */
		private static Bitmap decodeBitmap(String fileName, int reqWidth, int reqHeight, boolean keepAspectRatio) {
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(fileName, options);

			final BitmapFactory.Options options2 = new BitmapFactory.Options();

			options2.inSampleSize = BitmapDecoder.calculateInSampleSize(options, reqWidth, reqHeight);
			Bitmap decodedBitmap = BitmapFactory.decodeFile(fileName, options2);
			// A null result becomes a RuntimeException whose message tells a missing file apart
			// from one that exists but would not decode; run catches it and reports it through
			// onFailure.
			if (decodedBitmap == null) {
				StringBuilder errmsg = new StringBuilder("bitmap decode has failed for '"+fileName+"'");
				if (fileName!=null) {
					File f = new File(fileName);
					if (f.exists()) {
						errmsg.append(" (file exists with size " + f.length()+" but has failed to decode)");
					} else {
						errmsg.append(" (file does not exist)");
					}
				} else {
					errmsg.append(", path is null");
				}
				throw new RuntimeException(errmsg.toString());
			}
			return decodedBitmap;
		}
		private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

			final int height = options.outHeight;
			final int width = options.outWidth;
			int inSampleSize = 1;

			if (height > reqHeight || width > reqWidth) {
				final int halfHeight = height / 2;
				final int halfWidth = width / 2;

				// Doubles while both halved dimensions still exceed the request. Example:
				// 4000x3000 for 400x300 goes to 2, 4, then 8 and stops, since 250 is not above
				// 400, giving 500x375, which is no smaller than requested on either side.
				while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
					inSampleSize *= 2;
				}
			}
			return inSampleSize;
		}
		@Override
		public String toString() {
			return "DecoderRun " +path;
		}
	}
}
