/*
 * Wraps the Facebook share dialog for posting links. Its callbacks only log the outcome, except on
 * error, when a tip asks the user to check that Facebook is installed. The host activity must pass
 * its activity results to onActivityResult, or the callbacks never fire.
 */
package rc.letshow.controller;

import android.content.Intent;
import android.net.Uri;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;

import rc.letshow.common.utils.LogUtil;
import rc.letshow.manager.ActivityManager;
import rc.letshow.ui.R;
import rc.letshow.util.TipHelper;

public class FacebookController extends BaseController {
    /**
     * Field initializers run before the constructor body, so the dialog is bound to whichever
     * activity is current when the controller is created.
     */
    private ShareDialog shareDialog_ = new ShareDialog(ActivityManager.getInstance().currentActivity());
    private CallbackManager callbackManager_ = CallbackManager.Factory.create();
    public FacebookController() {
        // The callback is tied to callbackManager_, which only delivers results handed to it
        // through onActivityResult.
        shareDialog_.registerCallback(this.callbackManager_, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                LogUtil.d("FacebookController", "onSuccess : " + result.toString());
            }

            @Override
            public void onCancel() {
                LogUtil.d("FacebookController", "onCancel");
            }

            @Override
            public void onError(FacebookException e) {
                TipHelper.showShort(R.string.check_if_install_fb);
                LogUtil.d("FacebookController", "onError : ");
                e.printStackTrace();
            }
        });
    }

    /**
     * Asks the SDK whether the dialog can present link content on this device; call it before
     * showShareDialog.
     */
    public boolean canPresentShareDialog() {
        return ShareDialog.canShow(ShareLinkContent.class);
    }

    public boolean canPresentShareDialogWithPhotos() {
        return ShareDialog.canShow(SharePhotoContent.class);
    }

    /**
     * Builds link content from the title, description and URL, then opens the dialog bound at
     * construction.
     */
    public void showShareDialog(String title, String description, Uri link) {
        ShareLinkContent content = new ShareLinkContent.Builder()
            .setContentTitle(title)
            .setContentDescription(description)
            .setContentUrl(link)
            .build();
        shareDialog_.show(content);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        callbackManager_.onActivityResult(requestCode, resultCode, data);
    }
}
