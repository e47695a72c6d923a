/*
 * Starts a TV device process with a state file, runs the supervisor built from the probe's
 * settings once, and then compares the state file the process wrote with the expected power,
 * input, volume and command count.
 */
package com.evbetia.app.player.tv;

import static org.junit.Assert.assertEquals;

import com.evbetia.player.app.event.EventsProbe;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** With TV control on, the supervisor turns the TV (its stand-in on TCP 1515) on, to HDMI1 and to the volume. */
@RunWith(RobolectricTestRunner.class)
public class TvSettingsSupervisorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void theTvIsTurnedOnToHdmi1AndTheSetVolume() throws Exception {
        File state = new File(tmp.getRoot(), "tv.json");
        // The process is destroyed in the finally block, so a failed assertion or an exception
        // still stops it before later tests run.
        Process tv = EventsProbe.device(1515, "stubs/tv/tv.py", "--state", state.getPath());
        try {
            Map<String, Object> settings = new HashMap<>();
            settings.put("controlTv", true);
            settings.put("controlTvIp", "127.0.0.1");
            settings.put("controlTvEnsureHdmi1", true);
            // The volume is given as the string "25", while the expected state shows it as the
            // number 25.
            settings.put("controlTvVolumeLevel", "25");
            // with debug on the supervisor reads each answer
            settings.put("debug", true);
            // The state file is read as soon as run() returns, so the test relies on run()
            // finishing all its commands before it returns.
            TvSettings.createTvSupervisor(new EventsProbe(settings).appContext).run();
            // The comparison is on the exact text, so the key order and spacing the script writes
            // matter as well as the values.
            assertEquals("{\"power\": 1, \"input\": 33, \"volume\": 25, \"commands\": 3}",
                    new String(Files.readAllBytes(state.toPath()), StandardCharsets.UTF_8));
        } finally {
            tv.destroy();
        }
    }
}
