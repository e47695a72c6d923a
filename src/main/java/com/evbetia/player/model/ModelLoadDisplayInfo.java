/*
 * Summarizes a list of per-element load states into counts and a short list to display. It drops
 * repeated elements that share one update handler, counts loading, finished and failed elements,
 * and fills the display list with loading elements first, then queued ones, up to a limit.
 */
package com.evbetia.player.model;

import com.evbetia.player.model.update.SharedUpdateHandlerDelegate;
import com.evbetia.player.util.CollectionsUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ModelLoadDisplayInfo {
    public int loadCount;
    public int finishedCount;
    public int errorCount;
    public List<ModelLoadInfo> activeElements = CollectionsUtil.newArrayList();
    public List<ModelLoadInfo> pendingElements = CollectionsUtil.newArrayList();
    public List<ModelLoadInfo> displayElements = CollectionsUtil.newArrayList();
    
    public static ModelLoadDisplayInfo getLoadDisplayInfo(List<ModelLoadInfo> loadinfo, int maxElements) {
        ModelLoadDisplayInfo info = new ModelLoadDisplayInfo();
        
        Set<Object> sharedIds = new HashSet<Object>();
        // Starts at the full list size and is lowered once for each skipped duplicate shared
        // handler, so loadCount counts distinct loads.
        info.loadCount = loadinfo.size();
        for (ModelLoadInfo f: loadinfo) {
            // ignore shared handlers that IDs are processed by other delegate handler
            if (f.getElement().getUpdateHandler() instanceof SharedUpdateHandlerDelegate) {
                SharedUpdateHandlerDelegate<?> h = (SharedUpdateHandlerDelegate<?>)f.getElement().getSetterHandler();
                // Only the first element seen for a shared id is counted and classified; later
                // ones with the same id are skipped completely.
                if (sharedIds.contains(h.getSharedId())) {
                    info.loadCount--;
                    continue;
                } else {
                    sharedIds.add(h.getSharedId());
                }
            }
            
            if (ModelLoadInfo.ModelLoadStatus.LOADING.equals(f.getStatus())) {
                info.activeElements.add(f);
            } else if (ModelLoadInfo.ModelLoadStatus.COMPLETE.equals(f.getStatus())) {
                info.finishedCount++;
            } else if (ModelLoadInfo.ModelLoadStatus.ERROR.equals(f.getStatus())) {
                // Errors are counted in both totals, so finishedCount includes failed elements and
                // finishedCount minus errorCount gives the successful ones.
                info.errorCount++;
                info.finishedCount++;
            } else if (ModelLoadInfo.ModelLoadStatus.QUEUED.equals(f.getStatus())) {
                info.pendingElements.add(f);
            }   
        }
        
        // get loading items first
        for (Iterator<ModelLoadInfo> li = info.activeElements.iterator(); info.displayElements.size() < maxElements && li.hasNext();) {
            // With 3 loading, 4 queued and maxElements 5, this adds all 3 loading elements and the
            // next loop adds 2 queued ones; a maxElements of 0 or less leaves the list empty.
            info.displayElements.add(li.next());
        }
        // get pending items
        for (Iterator<ModelLoadInfo> li = info.pendingElements.iterator(); info.displayElements.size() < maxElements && li.hasNext();) {
            info.displayElements.add(li.next());
        }
        return info;
    }
}
