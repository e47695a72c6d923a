/*
 * Builds an EventsProbe with the reader setting on and a COVER transition of 700 ms for RFID:R2,
 * and registers three items that play only on events. Key presses and a touch go through a real
 * ViewerActivity. Each trigger that reaches the probe is taken with awaitTrigger(0), which does
 * not wait, so a trigger must already be recorded when the input call returns.
 */
package com.evbetia.player.app.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.KeyEvent;
import android.view.MotionEvent;

import com.evbetia.player.app.ViewerActivity;
import com.evbetia.player.ui.transition.TransitionType;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Keys typed into the viewer with the reader on, and the mouse, trigger the items of their events. */
@RunWith(RobolectricTestRunner.class)
public class EventsHandlerTest {

    @Test
    public void readerKeysAndMouseTriggerTheLeastPlayedItemOfTheirEventWithItsTransition() throws Exception {
        Map<String, Object> settings = new HashMap<>();
        settings.put("useRfIdReader", true);
        // Transition keys embed the event name as eventTransition.<event>.type and .duration; only
        // R2 gets them, so R1's trigger carries no transition conf.
        settings.put("eventTransition.RFID:R2.type", "COVER");
        settings.put("eventTransition.RFID:R2.duration", "700");
        EventsProbe probe = new EventsProbe(settings, EventsProbe.item("rfid.cnt", "RFID:R1", "RFID:R2"),
                EventsProbe.item("other.cnt", "RFID:R2"), EventsProbe.item("mouse.cnt", "MOUSE:UP"));
        ViewerActivity viewer = Robolectric.buildActivity(ViewerActivity.class).setup().get();
        // Set again after the viewer is built, so triggers reach the probe whatever presenter the
        // viewer's setup installed.
        EventsHandler.getInstance().setPlaylistPresenter(probe);

        // R, 1 and Enter type the code R1, which is expected to reach the handler as the event
        // RFID:R1.
        EventsProbe.type(viewer, KeyEvent.KEYCODE_R, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_ENTER);
        PlaylistItemTrigger rfid = probe.awaitTrigger(0);
        assertEquals("RFID:R1", rfid.getEventType());
        assertEquals("rfid.cnt", rfid.getPlaylistItem().getCreativeKey());
        assertNull(rfid.getTransitionConf());

        // R2's counts are its own: its first item, then, once that has played, the one played less
        EventsProbe.type(viewer, KeyEvent.KEYCODE_R, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_ENTER);
        PlaylistItemTrigger first = probe.awaitTrigger(0);
        assertEquals("rfid.cnt", first.getPlaylistItem().getCreativeKey());
        // Passing the trigger back through onTrigger is what marks rfid.cnt as played for R2;
        // without it, the next R2 would pick rfid.cnt again.
        EventsHandler.getInstance().onTrigger(first);
        EventsProbe.type(viewer, KeyEvent.KEYCODE_R, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_ENTER);
        PlaylistItemTrigger other = probe.awaitTrigger(0);
        assertEquals("other.cnt", other.getPlaylistItem().getCreativeKey());
        assertEquals(TransitionType.COVER, other.getTransitionConf().defaultType);
        assertEquals(700L, other.getTransitionConf().duration);

        // An ACTION_UP at (10, 10) is expected to map to MOUSE:UP, the event of mouse.cnt.
        viewer.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals("mouse.cnt", probe.awaitTrigger(0).getPlaylistItem().getCreativeKey());
        // an input without an item plays nothing
        EventsProbe.type(viewer, KeyEvent.KEYCODE_X, KeyEvent.KEYCODE_ENTER);
        assertNull(probe.awaitTrigger(0));
    }
}
