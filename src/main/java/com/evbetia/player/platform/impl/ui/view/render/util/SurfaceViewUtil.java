/*
 * Releases the two Surface objects a SurfaceView keeps in private fields, reading them through
 * reflection and reporting success as a boolean.
 */
package com.evbetia.player.platform.impl.ui.view.render.util;

import android.view.Surface;
import android.view.SurfaceView;

import java.lang.reflect.Field;

public class SurfaceViewUtil {

    /*
    * Releases the SurfaceView's internal surfaces manually through reflection.
    * Returns false if the fields could not be accessed.
    * */

    public static boolean releaseSurfaceFix(SurfaceView surfaceView){
        try {
            Field surfaceField = SurfaceView.class.getDeclaredField("mSurface");
            surfaceField.setAccessible(true);
            Surface surface = (Surface) surfaceField.get(surfaceView);
            if (surface != null) {
                surface.release();
            }
            // Any exception, such as a missing field or a failed access, is caught and returns
            // false; a surface already released by an earlier step stays released.
            surfaceField = SurfaceView.class.getDeclaredField("mNewSurface");
            surfaceField.setAccessible(true);
            surface = (Surface) surfaceField.get(surfaceView);
            if (surface != null) {
                surface.release();
            }
        } catch( Exception e ) {
            return false;
        }
        return true;
    }
}
