/*
 * Stand-in for the device on one point: tabs that host activities (TabActivity, ActivityGroup,
 * LocalActivityManager, TabHost and its TabSpec) run Android's own code, as on a device.
 * Robolectric's default shadows of these classes only record the tabs, so no tab's activity is
 * ever started and no tab content is shown. These shadows declare nothing, so every method of
 * these classes is the framework's own; the one addition is that the activity thread has its
 * system context (a device makes it at start), which ActivityThread.startActivityNow reads.
 * Named in src/test/resources/robolectric.properties.
 */
package stub.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.ActivityGroup;
import android.app.ActivityThread;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

public final class FrameworkTabs {
    private FrameworkTabs() {
    }

    @Implements(ActivityGroup.class)
    public static class Group extends ShadowActivity {
    }

    @Implements(TabActivity.class)
    public static class Tabs extends Group {
    }

    @Implements(TabHost.class)
    public static class Host extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }

    @Implements(LocalActivityManager.class)
    public static class Manager {
        @RealObject
        private LocalActivityManager real;

        @Implementation
        public Window startActivity(String id, Intent intent) {
            ActivityThread.currentActivityThread().getSystemContext();
            return reflector(ManagerReflector.class, real).startActivity(id, intent);
        }
    }

    @ForType(LocalActivityManager.class)
    interface ManagerReflector {
        @Direct
        Window startActivity(String id, Intent intent);
    }
}
