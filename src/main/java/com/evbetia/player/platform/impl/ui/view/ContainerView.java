/*
 * A FrameLayout that can ignore layout requests for a while. It creates its IContainerView bridge
 * in the constructor through the overridable createBridge, so a subclass override runs before that
 * subclass's own fields are set.
 */
package com.evbetia.player.platform.impl.ui.view;

import android.content.Context;
import android.widget.FrameLayout;

import com.evbetia.player.platform.impl.ui.bridge.ContainerViewBridge;
import com.evbetia.player.ui.view.IContainerView;

public class ContainerView extends FrameLayout {
	IContainerView bridge;
	boolean suspendRequestLayout = false;
	public ContainerView(Context context) {
		super(context);
		bridge = createBridge();
	}

	protected IContainerView createBridge() {
		return new ContainerViewBridge(this);
	}

	public IContainerView getContainerBridge() {
		return bridge;
	}

	public void suspendLayout(boolean suspendRequestLayout) {
		this.suspendRequestLayout = suspendRequestLayout;
	}

	@Override
	public void requestLayout() {
		// While suspended, calls are dropped, not deferred, and clearing the flag does not replay
		// them, so the caller must request layout again.
		if (!suspendRequestLayout) {
			super.requestLayout();
		}
	}
}
