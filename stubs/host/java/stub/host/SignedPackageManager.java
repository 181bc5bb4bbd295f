/*
 * Stand-in for the device's package manager on one point: an installed package is always signed.
 * Robolectric installs the app unsigned, so this gives its package a signature (made from the
 * package name) wherever a caller asks for signatures. It also names the device's SDK sandbox
 * package, which Android asks before it starts a tab's activity (see FrameworkTabs).
 * Named in src/test/resources/robolectric.properties.
 */
package stub.host;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class SignedPackageManager extends ShadowApplicationPackageManager {

    @Implementation
    @Override
    protected PackageInfo getPackageInfo(String packageName, int flags)
            throws PackageManager.NameNotFoundException {
        PackageInfo info = super.getPackageInfo(packageName, flags);
        if ((flags & PackageManager.GET_SIGNATURES) != 0 && info.signatures == null) {
            info.signatures = new Signature[] {
                    new Signature(("signed:" + packageName).getBytes(StandardCharsets.UTF_8))};
        }
        return info;
    }

    /** AOSP's SDK sandbox package; no package of this device is one. */
    @Implementation
    protected String getSdkSandboxPackageName() {
        return "com.android.sdksandbox";
    }
}
