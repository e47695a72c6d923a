package com.evbetia.player.app.conf;

import com.evbetia.player.ui.view.IView;

import java.io.OutputStream;
import java.util.Map;

/**
 * Platform hardware access used for screenshots and memory figures. Memory is returned as long.
 */
public interface IHardwareInfo {

    /**
     * Writes a screenshot in provided stream
     * @param view - active view to grab
     * @param os - a stream for the screenshot
     * @throws Exception - any error
     */
    void writeScreenshot(IView view, OutputStream os) throws Exception;

    /**
     * Returns a map of miscellaneous hardware specific parameters
     * @param view - active view
     * @return - map
     */
    Map<String, Object> getMiscParameters(IView view);

    long getFreeMemory();

    long getTotalMemory();
}
