// Stand-in for the Facebook Android SDK 4.x (com.facebook.share.model.SharePhotoContent). The app
// only asks whether photos can be shared (ShareDialog.canShow); the stand-in cannot share them.
package com.facebook.share.model;

public final class SharePhotoContent {
    private SharePhotoContent() {
    }
}
