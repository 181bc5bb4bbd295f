/*
 * Stand-in for Android's activity manager on one point: startService. Robolectric only records the
 * intent; as Android does, this also creates the service when it is not running (the one the app
 * has bound is running: robolectric.bindRealServices) and calls its onStartCommand with the
 * intent, on the main thread. Named in src/test/resources/robolectric.properties.
 */
package stub.host;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class StartedServices extends ShadowContextImpl {
    /** The services that a start created, by class name. */
    private static final Map<String, Service> created = new HashMap<>();
    private static int startId;

    @Implementation
    @Override
    protected ComponentName startService(Intent intent) {
        ComponentName recorded = super.startService(intent);
        Application app = RuntimeEnvironment.getApplication();
        ResolveInfo info = intent.getComponent() == null ? app.getPackageManager().resolveService(intent, 0) : null;
        ComponentName cn = info != null ? new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name)
                : intent.getComponent();
        if (cn == null) {
            return recorded;
        }
        Intent started = new Intent(intent);
        new Handler(Looper.getMainLooper()).post(() -> running(cn, started).onStartCommand(started, 0, ++startId));
        return cn;
    }

    /** The service the app has bound, else the one a start created, else a new one. */
    @SuppressWarnings("unchecked")
    private static Service running(ComponentName cn, Intent intent) {
        Object bound = ReflectionHelpers.getField(Shadow.extract(ShadowInstrumentation.getInstrumentation()), "realBoundServices");
        Object record = ((Map<ComponentName, Object>) ReflectionHelpers.getField(bound, "records")).get(cn);
        Service service = record == null ? null : ReflectionHelpers.getField(record, "service");
        if (service != null) {
            return service;
        }
        return created.computeIfAbsent(cn.getClassName(), name -> {
            try {
                return Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Resetter
    public static void reset() {
        created.clear();
        startId = 0;
    }
}
