/*
 * Lays out a photo with an optional user picture and user label. On the first update with
 * children, updateItemView takes child 0 as the photo and the last image and text children after
 * it as the user picture and label. It then moves the label's Android TextView into a new
 * FrameLayout sized by measuring the text. updateLayout chooses the photo's scale side and stacks
 * the label frame against the user picture.
 */
package com.evbetia.player.platform.impl.ui.widget;

import android.graphics.Rect;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.base.ISocialLayout;
import com.evbetia.player.model.widget.base.SocialImage;
import com.evbetia.player.platform.PlatformImpl;
import com.evbetia.player.platform.impl.ui.bridge.ContainerViewBridge;
import com.evbetia.player.platform.impl.ui.bridge.ViewBridge;
import com.evbetia.player.ui.view.IContainerView;
import com.evbetia.player.ui.view.ScaleAlignment;
import com.evbetia.player.ui.widget.IWidget;
import com.evbetia.player.ui.widget.TextWidget;
import com.evbetia.player.ui.widget.WebImageWidget;
import com.evbetia.player.ui.widget.base.ContainerWidget;

public class SocialImageWidget extends ContainerWidget<SocialImage> {

	WebImageWidget userpic;
	TextWidget userLabel;
	TextView labelView;
	FrameLayout labelFrame;
	WebImageWidget photo;

	@Override
	protected void initMargins(IContainerView containerView) {
	}

	@Override
	protected void updateItemView(ModelUpdateInfo<? extends SocialImage> modelUpdateInfo) {
		super.updateItemView(modelUpdateInfo);

		// Runs once: after the photo is set, later updates return here, and with no children
		// nothing is set up.
		if(photo != null || getChildren().size() < 1)
			return;

		// Child 0 must be a WebImageWidget, or this cast throws.
		photo = (WebImageWidget)getChildren().get(0);
		// Later matches overwrite earlier ones, so the last image child and the last text child
		// are used.
		for(int i=1;i<getChildren().size(); i++) {
			IWidget widget = getChildren().get(i);
			if(widget instanceof WebImageWidget) {
				userpic = (WebImageWidget)widget;
			}
			if(widget instanceof TextWidget) {
				userLabel = (TextWidget)widget;
			}
		}

		if(userLabel != null) {
			// Both views are detached because an Android view that has a parent cannot be added to
			// another; the text view is re-parented into labelFrame.
			labelView = (TextView)PlatformImpl.convertView(userLabel.getTextView());
			userLabel.getTextView().removeFromParent();
			userLabel.getView().removeFromParent();

			labelFrame = new FrameLayout(labelView.getContext());
			labelFrame.setId(102);
			FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			fl.setMargins(userLabel.getModel().intLeft(), 0, 0, 0);
			labelFrame.setLayoutParams(fl);
			labelFrame.setPadding(0, 0, 0, 0);

			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(getModel().intWidth(), FrameLayout.LayoutParams.WRAP_CONTENT);
			lp.setMargins(0, 0, 0, 0);
			labelView.setIncludeFontPadding(false);
			labelView.setLayoutParams(lp);
			labelView.setLineSpacing(0, 1);
			labelView.setPadding(0, 0, 0, 0);
			labelView.setGravity(Gravity.TOP);

			labelFrame.addView(labelView);

			final int originalHeight;
			final int adjustedHeight;
			// Trimming means a newline is never at index 0; textLine1 holds the whole text, so
			// "Ann\nLee" gives "Ann" and "Ann\nLee".
			final String text = labelView.getText().toString().trim();
			final String textLine0;
			final String textLine1;
			final int indexOfEOL = text.indexOf('\n');
			if(indexOfEOL > 0) {
				textLine0 = text.substring(0, indexOfEOL);
				textLine1 = text;
			}
			else {
				textLine0 = text;
				textLine1 = null;
			}
			{
			TextPaint p = labelView.getPaint();
			Rect bounds = new Rect();
			// originalHeight is the glyph-bounds height of the first line, and adjustedHeight is
			// the frame's measured height with that line alone.
			p.getTextBounds(textLine0, 0, textLine0.length(), bounds);
			originalHeight = bounds.height();

			labelView.setSingleLine(true);
			labelView.setText(textLine0);

			labelFrame.measure(View.MeasureSpec.makeMeasureSpec(userLabel.getModel().intWidth(), View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			adjustedHeight = labelFrame.getMeasuredHeight();
			}
			// This is negative when the measured line is taller than its glyphs; as a top margin
			// it lifts the text by that difference.
			final int translationY = originalHeight - adjustedHeight;

			final int padding = 6;

			// Multi-line text is measured again as wrapped full text, and 6 px is added to the
			// frame height in either case.
			if(textLine1 != null) {
				labelView.setSingleLine(false);
				labelView.setText(textLine1);
				labelFrame.measure(View.MeasureSpec.makeMeasureSpec(userLabel.getModel().intWidth(), View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
				fl.height = labelFrame.getMeasuredHeight() + padding;
			}
			else {
				fl.height = adjustedHeight + padding;
			}

			fl.width = FrameLayout.LayoutParams.WRAP_CONTENT;
			lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			lp.setMargins(0, translationY, 0, 0);
			labelView.setLayoutParams(lp);

			labelFrame.setLayoutParams(fl);
			getPresenterView().addView(new ContainerViewBridge(labelFrame));
		}
	}

	@Override
	public void updateScale(float scaleX, float scaleY) {
		super.updateScale(scaleX, scaleY);
	}

	@Override
	public boolean updateLayout(boolean force) {
		boolean result = super.updateLayout(force);

		if(photo == null)
			return result;
		final ISocialLayout layout = getModel().getLayout();

		if(layout.isUserPicLeft())
			photo.setScaleType(ScaleAlignment.FIT_END);
		else
			photo.setScaleType(ScaleAlignment.FIT_START);

		if(userpic != null && userLabel != null) {
			View userpicView = ((ViewBridge)userpic.getView()).getView();
			// With the user picture on top, the label frame gets the picture's model top and the
			// picture moves down by the label height; the new params copy only width and height.
			if(layout.isUserPicTop()) {
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)labelFrame.getLayoutParams();
				params.topMargin = userpic.getModel().intTop();
				labelFrame.setLayoutParams(params);
				userpicView.setTranslationY(0);
				FrameLayout.LayoutParams p = (FrameLayout.LayoutParams)userpicView.getLayoutParams();
				p = new FrameLayout.LayoutParams(p.width, p.height);
				p.topMargin = params.topMargin + params.height;
				userpicView.setLayoutParams(p);
			}
			else {
				// Otherwise, the label frame is moved up by its own height from the picture's
				// vertical translation.
				labelFrame.setTranslationY(userpicView.getTranslationY() - labelFrame.getLayoutParams().height);
			}
		}

		return result;
	}

	@Override
	public void start() {
		super.start();
	}

	@Override
	public void stop() {
		super.stop();
	}
}
