/*
 * Wraps an embedded composite item in its own EmbedRootWidget, which is the only child this
 * container adds. createChildren builds that root over an overlay view that is attached to the
 * parent root's overlay. Scaling and overlay placement combine the embedded root's scale with the
 * parent root's scale. Play reports from the embedded content are suppressed.
 */
package com.evbetia.player.ui.widget.embed;

import com.evbetia.player.model.item.CompositeItem;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.model.widget.embed.EmbedCreativeWidgetModel;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.graphics.PointF;
import com.evbetia.player.ui.item.CompositeItemPresenter;
import com.evbetia.player.ui.view.IContainerView;
import com.evbetia.player.ui.view.IView;
import com.evbetia.player.ui.widget.RootWidget;
import com.evbetia.player.ui.widget.base.IWidgetChild;
import com.evbetia.player.ui.widget.base.WrapperWidget;

/**
 * Embed Creative Widget: Wrapper around embedded player root
 * */

public class EmbedCreativeWidget extends WrapperWidget<EmbedCreativeWidgetModel> implements IWidgetChild {

	/**
	 * The current embedded root; it is not reset by removeChildren, so a later rebuild can tell
	 * that an embed existed before.
	 */
	RootWidget embedRoot;

	@Override
	protected boolean chdilrenListChanged(EmbedCreativeWidgetModel model, EmbedCreativeWidgetModel oldModel) {

		// check embedded item still is here
		CompositeItem compositeItem = model.getEmbeddedItem();

		// No rebuild happens only for the same model whose root still shows the item's content
		// object, or when either of them is missing. For example, if the same model's content
		// object is replaced, this returns true and the children are rebuilt.
		if (model == oldModel && (embedRoot == null || compositeItem == null || embedRoot.getModel() == compositeItem.playerContent.contentObject)) {
			return false;
		}

		return true;
	}

	@Override
	protected void createChildren() {

		CompositeItem embeddedItem = getModel().getEmbeddedItem();

		IWidgetChild parent = getParent();

		// Without a parent or a complete embedded item, no children are created.
		if (parent == null || embeddedItem == null || embeddedItem.playerContent == null || embeddedItem.playerContent.contentObject == null)
			return;

		// an embed existed before, so this is an update
		if (embedRoot != null) {
			showNotificationIfEnabled(getModel().getDisplayName() + " has updated ");
		}

		// create overlay view
		IContainerView overlayView = Platform.UI.createContainerView(getPresenterView());
		overlayView.setDimensions(IView.MATCH_PARENT, IView.MATCH_PARENT);

		// Clips children so the embedded content stays within this widget's bounds.
		getPresenterView().setClipChildren(true);
		// The root has no CompositeItemPresenter; it is sized from the model's width and height,
		// truncated to int.
		embedRoot = new EmbedRootWidget(null, getPresenterView(), overlayView, embeddedItem.collectStatistics);
		embedRoot.setSize((int) getModel().getWidth(), (int) getModel().getHeight());
		addViewWithMargins(embedRoot.createView(getPresenterView(), embeddedItem.playerContent.contentObject));

		// Added straight to the children list so WrapperWidget passes lifecycle, layout and
		// transition calls on to the embedded root.
		getChildren().add(embedRoot);
		// let the root know, and place the overlay
		if (parent != null) {
			// The overlay is attached only when the parent root has an overlay.
			if (parent.getRoot() != null && parent.getRoot().getOverlay() != null) {
				parent.getRoot().getOverlay().addView(overlayView);
			}
		}

		// Started at once if this widget is already running.
		if (isStarted()) {
			embedRoot.start();
		}

	}

	@Override
	public void updateScale(float scaleX, float scaleY) {

		// Repositions the embedded overlay inside the parent root before the children are
		// rescaled.
		if (embedRoot != null) {
			if (getParent() != null) {
				if (getParent().getRoot() != null) {
					IContainerView overlay = embedRoot.getOverlay();
					getParent().getRoot().setOverlayLayout(overlay, getModel());
				}
			}
		}

		super.updateScale(scaleX, scaleY);
	}

	class EmbedRootWidget extends RootWidget {
		
		/**
		 * Set from the embedded item's collectStatistics flag.
		 */
		boolean statEnabled = false;
		
		public EmbedRootWidget(CompositeItemPresenter presenter, IContainerView view, IContainerView overlayView, boolean statEnabled) {
			super(presenter, view, overlayView);
			this.statEnabled = statEnabled;
		}

		@Override
		public void setOverlayLayout(IView view, WidgetModel<?> widget) {
			// use parent's root scale in addition to own scale
			RootWidget parentRoot = EmbedCreativeWidget.this.getParent().getRoot();
			// Own offsets and scales are combined with the parent root's scale. For example, width
			// 200 with sx 0.5 and a parent scale of 2 gives 200.
			float tx = getRootOffsetLeft(), ty = getRootOffsetTop();
			float sx = getRootScaleX(), sy = getRootScaleY();

			// scaling parent overlay, with overlay scale
			view.setDimensions(widget.width * sx * parentRoot.getRootScaleX(), widget.height * sy * parentRoot.getRootScaleY());
			// The widget's origin is converted to root coordinates, then scaled by both roots.
			PointF scaled = widget.localToRoot(new PointF(0, 0));
			view.setPosition(tx + scaled.x * sx * parentRoot.getRootScaleX(), ty + scaled.y * sy * parentRoot.getRootScaleY());
		}

		@Override
		public PointF getCumulativeScale() {
			// use parent to scale
			if (EmbedCreativeWidget.this.getParent() != null && EmbedCreativeWidget.this.getParent().getRoot() != null) {
				// The parent's cumulative scale is multiplied component-wise by this root's scale;
				// for example, parent (2, 2) with own (0.5, 0.25) gives (1, 0.5).
				PointF cumulativeScale = EmbedCreativeWidget.this.getParent().getRoot().getCumulativeScale();
				cumulativeScale.set(cumulativeScale.x * super.getRootScaleX(), cumulativeScale.y * super.getRootScaleY());
				return cumulativeScale;
			} else {
				// Without a parent root, only this root's own cumulative scale is used.
				return super.getCumulativeScale();
			}
		}

		@Override
		public void reportPlay(String mediaKey, String widgetName, float width, float height, boolean aggregateClicks, String aggregateClicksName, long playDuration, int playsCount, int clickCount) {
			// play is not reported for embedded content
		}
	}

}
