/*
 * Calls the public API once, as an app would, under Robolectric with meta-data set by hand. It
 * asserts nothing and only prints what it posted. Replies come back on the main looper, so the
 * test runs that looper at the end for about five seconds.
 */
package renbeto.analytics.example;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import renbeto.analytics.core.MessageSender;
import renbeto.analytics.core.Payload;
import renbeto.analytics.core.UAInitializer;

import static org.robolectric.Shadows.shadowOf;

/**
 * An app's use of the library: start it, send the active-user record and two payloads, flush what
 * was kept. Run against stubs/QueueServer.java as the README shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * Gson writes the fields screen and seconds; toString is used only for the printed line.
     */
    static final class ScreenView implements Payload {
        private final String screen;
        private final int seconds;

        ScreenView(String screen, int seconds) {
            this.screen = screen;
            this.seconds = seconds;
        }

        @Override
        public String toString() {
            return "screen " + screen + ", " + seconds + " s";
        }
    }

    @Test
    public void sendAnalytics() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putString("ua__dev_key", "example-dev-key");
        metaData.putString("ua__app_key", "example-app-key");
        metaData.putString("ua__market", "play");
        // Same meta-data setup as UAInitializerTest.start; init needs it before it runs.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;

        // Would throw NullPointerException if either key were missing from the meta-data.
        MessageSender sender = UAInitializer.init(app);
        sender.sendIfIdle();
        ScreenView[] views = {new ScreenView("home", 12), new ScreenView("settings", 3)};
        for (ScreenView view : views) {
            sender.post2(view);
            System.out.println("Example posted: " + view);
        }
        // Flushes messages kept by failed sends, as the tests show.
        sender.postFailedData2();
        // The replies reach the library on the main looper: run it while the sends finish.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        System.out.println("Example done: see the stand-in's output for what arrived.");
    }
}
