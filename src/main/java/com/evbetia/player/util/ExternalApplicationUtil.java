/*
 * Starts another installed app by package name from the current player activity, copying each
 * extra parameter into the app's launch intent as a key/value extra. A missing launch intent is
 * logged.
 */
package com.evbetia.player.util;

import android.content.Intent;

import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAndroidAppContext;
import com.evbetia.player.model.widget.touch.data.TouchOpenApplicationAdditParamsModel;

import java.util.List;

public class ExternalApplicationUtil {

	public static void openExternalApplication(String packageName, List<TouchOpenApplicationAdditParamsModel> additParams) {
        IAndroidAppContext appContext = AndroidAppContext.getInstance();
        Intent intent = null;

        try {
            // The package manager returns null when the package has no launch activity, and an
            // exception here also leaves intent null; both cases end in the error log below.
            intent = appContext.getContext().getPackageManager().getLaunchIntentForPackage(packageName);
        } catch (Exception e) {
            AppContext.logger().error("ExternalApplicationUtil", "openExternalApplication: " + e);
        }

        if (intent != null) {

            if (!CollectionsUtil.isEmpty(additParams)) {
                for (TouchOpenApplicationAdditParamsModel model : additParams) {
                    intent.putExtra(model.getKey(), model.getValue());
                }
            }

            // Without a current player, nothing is started and nothing is logged.
            if (appContext.getCurrentPlayer() != null) {
                appContext.getCurrentPlayer().startActivity(intent);
            }
        } else {
            AppContext.logger().error("ExternalApplicationUtil", "openExternalApplication: intent is null");
        }
    }

}
