/*
 * Presents rolling text through a RollingTextView that the constructor creates, starts and exposes
 * through a plain ViewBridge. updateText only stores text in pendingContent; updateContent applies
 * it from the view's cycle-end callback. pause, resume and terminate act on the view at once and
 * record state that updateContent respects.
 */
package com.evbetia.player.platform.impl.ui.view;

import android.content.Context;
import android.view.ViewGroup;

import com.evbetia.player.model.widget.base.rollingtext.RollingTextFormatData;
import com.evbetia.player.platform.impl.ui.bridge.ViewBridge;
import com.evbetia.player.ui.graphics.PointF;
import com.evbetia.player.ui.view.IRollingTextPresenter;
import com.evbetia.player.ui.view.IView;

public class RollingTextOldPresenter implements IRollingTextPresenter {
	private RollingTextView marquee;
	IView viewBridge;
	private CharSequence pendingContent = null;
	boolean terminated = false;
	boolean paused = true;

	public RollingTextOldPresenter(IView container, CharSequence initialContent, final int viewWidth, int viewHeight, final PointF parentSize, ViewGroup.MarginLayoutParams layout, RollingTextFormatData format) {
		Context c = ((ViewBridge)container).getContext();
		marquee = new RollingTextView(c, viewWidth, viewHeight, format);
		layout.width = viewWidth;
		layout.height = viewHeight;
		layout.setMargins(0, 0, -100000, -100000);
		marquee.setLayoutParams(layout);

		marquee.setContent(initialContent);
		marquee.start();

		// pending text is swapped in only when a scroll cycle ends
		marquee.setOnCycleEndListener(new RollingTextView.OnCycleEndListener() {
			@Override
			public void onCycleEnd(RollingTextView view) {
				updateContent();
			}
		});
		viewBridge = new ViewBridge(marquee);
	}

	private void updateContent() {
		CharSequence cContent = pendingContent;
		if (cContent != null && !terminated) {
			pendingContent = null;
			// The view is stopped and restarted with the new text, then paused again if the
			// presenter is paused, so a swap does not restart scrolling.
			marquee.stop();
			marquee.setContent(cContent);
			marquee.start();
			if (paused) {
				marquee.pause();
			}
		}
	}

	@Override
	public void updateText(CharSequence content) {
		// Null or empty text becomes a single space, so clearing still replaces the old text at
		// the next cycle end. Only the latest value is kept: two updates within one cycle show
		// only the second.
		if (content == null || content.length() == 0) {
			content = " ";
		}
		pendingContent = content;

	}
	@Override
	public void updateScale(float scaleX, float scaleY) {

	}
	@Override
	public IView getView() {
		return viewBridge;
	}
	@Override
	public void terminate() {
		if (!terminated) {
			// Once set, pending content is never applied, because updateContent checks this flag.
			terminated = true;
			if (marquee != null) {
				marquee.pause();
			}
		}
	}
	@Override
	public void resume() {
		paused = false;
		if (marquee!=null) {
			marquee.resume();
		}
	}
	@Override
	public void pause() {
		paused = true;
		if (marquee != null) {
			marquee.pause();
		}
	}
}
