/*
 * Drains Robolectric's record of started services: each intent's IntentService is created, handed
 * the intent on the calling thread and destroyed. Idling the main looper after each delivers
 * broadcasts that may start further services, which the same loop runs until none is left. Returns
 * how many requests ran.
 */
package com.draderen.onedirectiondailyoffical;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import java.lang.reflect.Method;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** Does for the screens what Android does and Robolectric does not: runs the services they start. */
final class ScreenHost {
    private ScreenHost() {
    }

    /** Runs each started IntentService's request, and those that its broadcasts start in turn. */
    static int runStartedServices(Application app) throws Exception {
        int count = 0;
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends IntentService> type = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
            ServiceController<? extends IntentService> service = Robolectric.buildService(type, intent).create();
            // onHandleIntent is protected in IntentService, so it is found there and made
            // accessible; invoke reaches the subclass's override.
            Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service.get(), intent);
            service.destroy();
            count++;
            shadowOf(Looper.getMainLooper()).idle();
        }
        return count;
    }
}
