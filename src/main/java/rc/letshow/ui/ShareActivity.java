/*
 * Builds a share link from the current singer's uid and offers two ways to use it: a Facebook
 * share dialog, or copying the link to the clipboard. The link is built once during setup and both
 * actions reuse it. Any click on the screen closes the activity after its action runs, including
 * cancel and the background root view.
 */
package rc.letshow.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import rc.letshow.AppData;
import rc.letshow.R;
import rc.letshow.api.model.SingerSummary;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.controller.FacebookController;
import rc.letshow.manager.GoogleAnalyticsManager;
import rc.letshow.util.TipHelper;

public class ShareActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Set once in onActivityCreate from the singer's uid; both the Facebook and copy actions read
     * it.
     */
    private String url_;
    private FacebookController facebookController_;

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        // Called before setContentView, because the platform rejects window feature requests made
        // after content is added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setWindowAnimations(R.style.VerSlideAnimation);

        setContentView(R.layout.activity_share);
        facebookController_ = new FacebookController();

        findViewById(R.id.cancel).setOnClickListener(this);
        findViewById(R.id.share_fb).setOnClickListener(this);
        findViewById(R.id.copy_link).setOnClickListener(this);
        findViewById(R.id.root).setOnClickListener(this);

        SingerSummary singer = AppData.getInstance().getCannData().singerSummary;
        // For example, a singer uid of 42 gives a link ending in "&uid=42".
        url_ = "http://live.example/index.php?c=appLive&a=shareLive&uid=" + singer.uid;

        LogUtil.d("ShareActivity", "shareUrl:" + url_);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to the Facebook controller; this activity handles none of them itself.
        facebookController_.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.share_fb: {
                // When the dialog cannot be shown, nothing is shared and no event is sent, but the
                // screen still closes below.
                if(facebookController_.canPresentShareDialog()){
                    SingerSummary singer = AppData.getInstance().getCannData().singerSummary;
                    // The singer's nick fills the placeholder in the localized "watching" string.
                    String description = String.format(getResources().getString(R.string.i_am_watching_),singer.nick);
                    facebookController_.showShareDialog(getResources().getString(R.string.app_name),description, Uri.parse(url_));
                    GoogleAnalyticsManager.getInstance().gaSendEvent("分享到FB","分享到FB");
                }
                break;
            }

            case R.id.copy_link: {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("", url_);
                clipboard.setPrimaryClip(clip);
                GoogleAnalyticsManager.getInstance().gaSendEvent("复制分享链接","复制分享链接");
                TipHelper.showShort(R.string.copy_success);
                break;
            }
        }

        // Reached for every clicked view: share, copy, cancel and the root background.
        finish();
    }


}
