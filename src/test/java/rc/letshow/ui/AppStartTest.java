/*
 * Checks the launch path by reading the launcher activity from the package manager, running Splash
 * through its whole lifecycle, then idling the paused main looper so the service binding and any
 * posted or delayed work can finish before the login page is inspected.
 */
package rc.letshow.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import rc.letshow.api.WidgetApp;

/** The app starts as the manifest says: application, bound service, then Splash's login page. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class AppStartTest {

    @Test
    public void launcherOpensSplashWithItsLoginPageOnceTheServiceIsBound() {
        Application app = RuntimeEnvironment.getApplication();
        // The manifest's launcher entry is read here; with no launcher the intent is null and the
        // next line throws.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(Splash.class.getName(), launch.getComponent().getClassName());

        // setup() drives create, start, postCreate, resume and visible in order.
        Splash splash = Robolectric.buildActivity(Splash.class, launch).setup().get();
        // In PAUSED mode posted and delayed tasks run only when the looper is idled, so 3 s of
        // simulated time must pass first.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);

        assertNotNull(WidgetApp.getInstance().getApiCore().getLoginApi());
        // isShown needs the view and every ancestor to be visible, so this checks the page is on
        // screen and not just inflated.
        assertTrue(splash.findViewById(R.id.ll_vp).isShown());
        for (int id : new int[] {R.id.login, R.id.btn_visitor, R.id.btn_reg, R.id.btn_fb}) {
            assertTrue(splash.findViewById(id).isShown());
        }
    }
}
