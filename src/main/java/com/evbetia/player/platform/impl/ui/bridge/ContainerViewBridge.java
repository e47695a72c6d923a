/*
 * Adapts an Android ViewGroup to the container view interface. Adding or removing a child puts its
 * Android view into, or takes it out of, the group, and updates a parallel list of bridges in the
 * same order. Looking up a child by position reads the group and gets the bridge back from that
 * child's tag. Padding and clipping go to the group. Layout suspension goes to it only when the
 * group is the project's own ContainerView.
 */
package com.evbetia.player.platform.impl.ui.bridge;

import android.view.View;
import android.view.ViewGroup;

import com.evbetia.player.platform.impl.ui.view.ContainerView;
import com.evbetia.player.ui.view.IContainerView;
import com.evbetia.player.ui.view.IView;

import java.util.ArrayList;
import java.util.List;

/**
 * Container view
 */
public class ContainerViewBridge extends RegionViewBridge implements IContainerView {


    ViewGroup containerView;
    /**
     * Holds the bridges in the same order as the group's children, as long as every change goes
     * through this class's add and remove methods.
     */
    List<IView> children = new ArrayList<>();

    public ContainerViewBridge(ViewGroup view) {
        super(view);
        containerView = view;
    }

    @Override
    public int getChildCount() {
        return containerView.getChildCount();
    }

    @Override
    public IView getChildAt(int pos) {
        // An index with no child returns null. A child whose tag is not a bridge is logged as an
        // error and wrapped in a fresh plain ViewBridge, so the object returned is not the one
        // that was added.
        ViewBridge bridge;
        View child = containerView.getChildAt(pos);
        if (child != null) {
            Object tag = child.getTag();
            if(tag instanceof ViewBridge) {
                bridge = (ViewBridge) tag;
            } else {
                logError("view has no attached bridge in the tag");
                bridge = new ViewBridge(child);
            }
        } else {
            bridge = null;
        }
        return bridge;
    }

    @Override
    public void addView(IView child) {
        containerView.addView(((ViewBridge) child).getView());
        children.add(child);
    }

    @Override
    public void addView(IView child, int index) {
        // Inserts at the same index in both the group and the list, so a child at group position 2
        // is also at list position 2.
        containerView.addView(((ViewBridge) child).getView(), index);
        children.add(index, child);
    }

    @Override
    public void removeViewAt(int index) {
        containerView.removeViewAt(index);
        children.remove(index);
    }

    @Override
    public void removeAllViews() {
        containerView.removeAllViews();
        children.clear();
    }

    @Override
    public void removeView(IView child) {
        // A null child is only logged with a stack trace, and nothing is removed.
        if(child != null) {
            containerView.removeView(((ViewBridge) child).getView());
            children.remove(child);
        } else {
            logWarning("removeView child is null", new Exception("stacktrace"));
        }
    }

    public ViewGroup getViewGroup() {
        return containerView;
    }

    @Override
    public void setClipChildren(boolean clipChildren) {
        containerView.setClipChildren(clipChildren);
    }

    @Override
    public void setPadding(float left, float top, float right, float bottom) {
        // Padding is rounded to whole pixels: 2.5 becomes 3 and 2.4 becomes 2.
        containerView.setPadding(Math.round(left), Math.round(top), Math.round(right), Math.round(bottom));
    }

    @Override
    public void suspendLayout(boolean sync) {
        // Only a ContainerView can suspend its layout. For any other group the call does nothing,
        // and a warning is logged only when sync is true and debug logging is on.
        if(containerView instanceof ContainerView) {
            ((ContainerView) containerView).suspendLayout(sync);
        } else if(sync && isLogDebug()) {
            logWarning("suspendLayout(false) has no effect on "+containerView);
        }
    }

}
