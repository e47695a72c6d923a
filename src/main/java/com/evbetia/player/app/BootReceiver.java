package com.evbetia.player.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAndroidAppContext;
import com.evbetia.player.app.log.ILogger;
import com.evbetia.player.app.services.ManageConsoleService;
import com.evbetia.player.app.store.SharedStore;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

/**
 * Turns the application on after boot or after a package upgrade.
 */
public class BootReceiver extends BroadcastReceiver {

    /**
     * Subject of the default Android debug signing certificate.
     */
    private static final X500Principal DEBUG_DN = new X500Principal("CN=Android Debug,O=Android,C=US");

    /**
     * Store information if is a debug app.
     */
    private static Boolean isDebuggable = null;

    @Override
    public void onReceive(final Context context, final Intent intent) {

        // Starts the app after boot or after its own package is replaced.
        final IAndroidAppContext appContext = AndroidAppContext.getInstance();
        final SharedStore sharedStore = appContext.getSharedStore();
        final ILogger logger = appContext.getLogger();

        logger.debug(this, "boot receiver action " + intent.getAction());

        // EVALUATE WHEN TO START WHEN BOOT EVENT IS TRIGGERED
        final boolean isAppUpgraded = Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction()) && !isDebuggable(context) && !appContext.isUpgradeRestart();

        // START ON BOOT_COMPLETED
        // START AFTER UPGRADE ONLY WITH KEEP ALIVE ON AND NOT FOR DEBUG-SIGNED BUILDS
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
                || (isAppUpgraded && sharedStore.isRestartKeepAlive())) {

            // autostart app ?
            if (sharedStore.isAutoStart()) {
                // Zero delay; the alarm fires as soon as it is scheduled.
                App.requestFastStart(context.getApplicationContext(), 0);
            }

            // autorun manconsole on boot?
            if (sharedStore.isManageConsoleEnabled()) {
                logger.info(this, "boot receiver restarting man console");
                ManageConsoleService.getRuntimeClient().start(context, false, false);
            }
        }
    }

    /**
     * Check if is running on a debug build.
     */
    private boolean isDebuggable(final Context context) {

        // Computed once and cached in a static field; null means not yet checked.
        if(isDebuggable == null) {
            // Release builds are never treated as debuggable.
            if(!AppContext.sharedStore().isDebug()) {
                // release builds are never treated as debuggable
                isDebuggable = false;
            } else {
                // analyze certificate
                try {

                    Signature signatures[] = context.getPackageManager()
                            .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;

                    CertificateFactory cf = CertificateFactory.getInstance("X.509");

                    // Go through each signature and check if it has debug CN
                    isDebuggable = false;
                    // Debuggable as soon as any signing certificate has the debug subject; parse
                    // failures count as not debuggable.
                    for (int index = 0; index < signatures.length; index++) {

                        ByteArrayInputStream stream = new ByteArrayInputStream(
                                signatures[index].toByteArray());

                        X509Certificate cert = (X509Certificate) cf
                                .generateCertificate(stream);

                        if (cert.getSubjectX500Principal().equals(DEBUG_DN)) {
                            isDebuggable = true;
                            break;
                        }
                    }

                } catch (PackageManager.NameNotFoundException | CertificateException cce) {
                    // if signature check goes wrong, mark it and leave
                    isDebuggable = false;
                }
            }
        }

        return isDebuggable;
    }

}
