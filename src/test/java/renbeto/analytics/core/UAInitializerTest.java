/*
 * Checks how UAInitializer.init reads the manifest meta-data, and provides reset and start, which
 * MessageSenderTest also uses so that every test builds the library the same way.
 */
package renbeto.analytics.core;

import android.app.Application;
import android.graphics.Point;
import android.os.Bundle;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UAInitializerTest {

    /** Clears the state that one process keeps, as at a fresh start. */
    static void reset() {
        // The three fields are set directly, which package access allows.
        DeviceInfo.initialized = false;
        UAPublics.serverKey = null;
        UAPublics.activeUserSent = false;
    }

    /** Gives the app its manifest meta-data, null leaving a key out, and starts the library. */
    static MessageSender start(String devKey, String appKey) {
        Application app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        // A null value is stored as a mapping to null, so the key reads as missing.
        metaData.putString("ua__dev_key", devKey);
        metaData.putString("ua__app_key", appKey);
        metaData.putString("ua__market", "play");
        // Robolectric's shadow package manager exposes the mutable PackageInfo; metaData set here
        // is what init reads as the manifest meta-data.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        return UAInitializer.init(app);
    }

    @Before
    public void setUp() {
        reset();
    }

    @Test
    public void initReadsManifestKeysAndScreen() {
        start("dev-key", "app-key");
        assertEquals("dev-key", DeviceInfo.devKey);
        assertEquals("app-key", DeviceInfo.appKey);
        assertEquals("play", DeviceInfo.market);
        Point size = new Point();
        RuntimeEnvironment.getApplication().getSystemService(WindowManager.class).getDefaultDisplay().getSize(size);
        // Same query as ScreenUtils; width and height are joined by a capital X, for example
        // 480X800.
        assertEquals(size.x + "X" + size.y, DeviceInfo.screenSize);
    }

    @Test
    public void initWithoutDevKeyOrAppKeyFails() {
        // Each case drops one key, and init must throw NullPointerException and leave initialized
        // false.
        String[][] keys = {{null, "app-key"}, {"dev-key", null}};
        for (String[] pair : keys) {
            try {
                start(pair[0], pair[1]);
                fail("init passed without " + (pair[0] == null ? "ua__dev_key" : "ua__app_key"));
            } catch (NullPointerException expected) {
                assertFalse(DeviceInfo.initialized);
            }
        }
    }
}
