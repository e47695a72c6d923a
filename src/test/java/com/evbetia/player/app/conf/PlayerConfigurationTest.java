/*
 * Runs a ScreenModel against a StandInServer over a temporary folder holding screen C1, whose
 * confKey is lobby, its one creative and playerconf/lobby.json. After activateUpdate, the test
 * pumps the main looper until the conf update listener receives a PlayerConfVO. It then checks the
 * configuration's label, the sync frequency the store now holds and the label saved in the
 * environment configuration.
 */
package com.evbetia.player.app.conf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evbetia.player.host.StandInServer;
import com.evbetia.player.model.ScreenModel;
import com.evbetia.player.model.conf.PlayerConfVO;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 7: a screen with a confKey gets its player configuration, applies it, asks for a restart and labels it for Settings. */
@RunWith(RobolectricTestRunner.class)
public class PlayerConfigurationTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void screenConfigurationIsAppliedAndAsksForARestart() throws Exception {
        File root = tmp.getRoot();
        // confKey lobby names the file playerconf/lobby.json written two lines below.
        write(root, "screens/C1.json", "{\"confKey\":\"lobby\",\"playlists\":[{\"playlistKey\":\"P\",\"playlistItems\":[{\"creativeKey\":\"a.cnt\","
                + "\"orderKey\":\"1\",\"duration\":5,\"startDate\":\"0000-00-00 00:00:00\",\"expireDate\":\"9999-12-30 00:00:00\"}]}]}");
        write(root, "creatives/a.cnt", "{\"objectType\":\"::CreativeRootPlayerVO\",\"width\":100,\"height\":100,\"children\":[]}");
        // syncFrequency is given as the string "2", and the store is expected to return it as 2f.
        write(root, "playerconf/lobby.json", "{\"name\":\"Lobby\",\"configuration\":{\"settings\":{\"syncFrequency\":\"2\"}}}");
        try (StandInServer server = new StandInServer(root)) {
            IAppContext ctx = AppContext.getInstance();
            // Screen services are started before the model is built and destroyed once the wait is
            // over, before the assertions.
            ctx.initScreenServices();
            // Points the profile at the server with the URL twice, separated by ';', in the same
            // form the serverConfiguration preference holds.
            ctx.getEnvConf().setProfileConf(EnvProfileConf.createFromPreference(server.url() + ";" + server.url()));
            ScreenModel screen = new ScreenModel(ctx, "C1", 1920, 1080, false);
            AtomicReference<PlayerConfVO> restart = new AtomicReference<>();
            // The listener stores the configuration it is offered, so the loop below can tell when
            // it fired, and returns true.
            screen.setConfUpdateListener(conf -> {
                restart.set(conf);
                return true;
            });
            screen.activateUpdate();
            // At most 100 rounds of 100 ms of looper time plus 100 ms of real sleep, about ten
            // seconds in all; the loop stops early once the listener has stored a configuration.
            for (int i = 0; i < 100 && restart.get() == null; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(100);
            }
            ctx.destroyScreenServices();
            assertEquals("Lobby", restart.get().getConfInfo().getLabel());
            assertEquals(2f, ctx.getSharedStore().getScreenSyncFrequency(), 0f);
            // the label that Settings shows as "Last Configuration"
            assertTrue(ctx.getEnvConf().getString(PlayerConfiguration.PREF_CONF_LABEL, "").startsWith("'Lobby' "));
        }
    }

    /**
     * Creates the parent folders first, so nested paths such as playerconf/lobby.json can be
     * written.
     */
    private static void write(File root, String path, String content) throws Exception {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }
}
