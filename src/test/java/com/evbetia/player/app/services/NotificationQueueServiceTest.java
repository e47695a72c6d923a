/*
 * Checks how the client routes calls to NotificationQueueService. When a call is made with a
 * ContextWrapper, it becomes a start intent, which the test hands to onStartCommand itself. When a
 * call is made with the application, it reaches the queue without one. popAllNotifications returns
 * everything under a name and empties it.
 */
package com.evbetia.player.app.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;

import com.evbetia.player.app.services.NotificationQueueService.INotificationQueueServiceClient;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationQueueServiceTest {

    /** Values pushed or set by intent (another context) or directly reach the service's queue; a pop takes them all. */
    @Test
    public void pushSetAndPopGoThroughTheService() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationQueueService service = Robolectric.buildService(NotificationQueueService.class).create().get();
        INotificationQueueServiceClient client = NotificationQueueService.getRuntimeClient();
        // Clears start requests made while the service was created, so the next started service is
        // the push.
        shadowOf(app).clearStartedServices();

        client.pushNotification(new ContextWrapper(app), "q", "a");
        Intent push = shadowOf(app).getNextStartedService();
        assertEquals(NotificationQueueService.class.getName(), push.getComponent().getClassName());
        // Delivering the intent puts a into q.
        service.onStartCommand(push, 0, 1);
        client.pushNotification(app, "q", "b");
        // Values come back in the order they were pushed.
        assertEquals(Arrays.asList("a", "b"), client.popAllNotifications(app, "q"));

        client.pushNotification(app, "q", "c");
        // setNotification replaces the contents of q: once d's intent is delivered, the c pushed
        // before it is gone.
        client.setNotification(new ContextWrapper(app), "q", "d");
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        assertEquals(Collections.singletonList("d"), client.popAllNotifications(app, "q"));
        // A second pop finds q empty.
        assertEquals(Collections.emptyList(), client.popAllNotifications(app, "q"));
    }
}
