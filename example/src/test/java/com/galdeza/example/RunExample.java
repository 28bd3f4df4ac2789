/*
 * Brings ExampleActivity through create, start and resume. It then polls the main looper for about
 * 5 s at most, until a logged line ends in the example's chat message. Finally it prints every
 * line logged under the example's tag and destroys the activity. It asserts nothing, so a timeout
 * still passes.
 */
package com.galdeza.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs the example under Robolectric against the stand-ins (stubs/run) and prints each callback it
 * got. galdeza.server defaults to http://127.0.0.1:8089.
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {

    @Test
    public void run() throws Exception {
        // Set only when it is missing, so a value given on the command line wins.
        if (System.getProperty("galdeza.server") == null) {
            System.setProperty("galdeza.server", "http://127.0.0.1:8089");
        }
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        for (int i = 0; i < 100 && ShadowLog.getLogsForTag(ExampleActivity.TAG).stream().noneMatch(log -> log.msg.endsWith("hello from the example")); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ShadowLog.getLogsForTag(ExampleActivity.TAG).forEach(log -> System.out.println(log.msg));
        controller.destroy();
    }
}
