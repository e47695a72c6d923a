/*
 * Drives thermometer readings through the viewer's key input and checks what EventsHandler hands
 * to the playlist presenter. EventsProbe supplies the settings and two playlist items, one for
 * each thermometer event. The probe is built first, then the viewer activity, and then the probe
 * is set as presenter on EventsHandler's shared instance. Each reading is typed as a prefix, its
 * digits and Enter. The test checks which item fires and the stored value, then checks that a
 * second reading inside the pause is dropped and the same reading after it is handled.
 */
package com.evbetia.player.app.event.thermometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.KeyEvent;

import com.evbetia.player.app.ViewerActivity;
import com.evbetia.player.app.event.EventsHandler;
import com.evbetia.player.app.event.EventsProbe;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A reading typed into the viewer with the thermometer prefix: its event and property, then the pause. */
@RunWith(RobolectricTestRunner.class)
public class ThermometerEventsHandlerTest {

    /**
     * Types one reading the way the viewer receives it: T and a semicolon as the prefix, then the
     * digits, then Enter to end it. For example, 3, 6, period, 6 gives the text 36.6.
     */
    static void reading(ViewerActivity viewer, int... digits) {
        EventsProbe.type(viewer, KeyEvent.KEYCODE_T, KeyEvent.KEYCODE_SEMICOLON);
        EventsProbe.type(viewer, digits);
        EventsProbe.type(viewer, KeyEvent.KEYCODE_ENTER);
    }

    @Test
    public void aReadingGivesOkOrHighAndItsValueThenReadingsPauseForTheSetTime() throws Exception {
        Map<String, Object> settings = new HashMap<>();
        settings.put("useRfIdReader", true);
        settings.put("thermometerEventsIntegrationDefaultEnabled", true);
        // The pause is given as a string of seconds. With 1, the second reading falls inside it
        // and the reading after the 1300 ms sleep falls outside it.
        settings.put("thermometerEventsPause", "1");
        // The OK and HIGH events map to different creative keys, so the assertions can tell which
        // event fired.
        EventsProbe probe = new EventsProbe(settings, EventsProbe.item("ok.cnt", "THERMO:OK"), EventsProbe.item("high.cnt", "THERMO:HIGH"));
        ViewerActivity viewer = Robolectric.buildActivity(ViewerActivity.class).setup().get();
        EventsHandler.getInstance().setPlaylistPresenter(probe);

        reading(viewer, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_PERIOD, KeyEvent.KEYCODE_6);
        assertEquals("ok.cnt", probe.awaitTrigger(0).getPlaylistItem().getCreativeKey());
        // The reading's text is stored as the value property, exactly as it was typed.
        assertEquals("36.6", probe.property("value"));

        // paused for 1 s: this reading is dropped
        reading(viewer, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_PERIOD, KeyEvent.KEYCODE_2);
        // Null means no item was triggered. The value stays 36.6, so the dropped reading is not
        // stored either.
        assertNull(probe.awaitTrigger(0));
        assertEquals("36.6", probe.property("value"));

        // 1300 ms is longer than the 1 s pause, so the next reading is handled.
        Thread.sleep(1300);
        reading(viewer, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_PERIOD, KeyEvent.KEYCODE_2);
        // The same 39.2 that was dropped before now triggers the HIGH item and replaces the value.
        assertEquals("high.cnt", probe.awaitTrigger(0).getPlaylistItem().getCreativeKey());
        assertEquals("39.2", probe.property("value"));
    }
}
