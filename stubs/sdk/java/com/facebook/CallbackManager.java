// Stand-in for the Facebook Android SDK 4.x (com.facebook.CallbackManager). The stand-in login
// and share flows open no Facebook activity, so no activity result is ever theirs: the callbacks
// registered with a CallbackManager are called by LoginManager and ShareDialog directly.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    /** Always false: no activity result belongs to the stand-in SDK. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
