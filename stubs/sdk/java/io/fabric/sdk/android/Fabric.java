// Stand-in for Fabric (io.fabric.sdk.android.Fabric). It starts nothing and sends nothing: with()
// keeps the kits it is given and logs them.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

public class Fabric {
    private static final String TAG = "Fabric(stand-in)";

    private static Fabric singleton;

    private final List<Object> kits;

    private Fabric(Object[] kits) {
        this.kits = Arrays.asList(kits);
    }

    public static synchronized Fabric with(Context context, Object... kits) {
        if (singleton == null) {
            singleton = new Fabric(kits);
            Log.i(TAG, "with " + singleton.kits);
        }
        return singleton;
    }
}
