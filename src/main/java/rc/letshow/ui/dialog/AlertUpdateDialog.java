/*
 * Reuses AlertDialog's click routing with its own layout: the title comes from a string resource,
 * the message is the version set beforehand, and both buttons plus back cancellation feed the
 * positive and negative listener fields.
 */
package rc.letshow.ui.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import rc.letshow.ui.R;

/**
 * The new-version prompt (layout dialog_update): btn_confirm downloads, btn_cancel declines, and
 * cancelling the dialog (back) counts as declining. A button without a listener just closes the
 * dialog.
 */
public class AlertUpdateDialog extends AlertDialog {
    /**
     * Held in a field, not in the arguments, so setVersion must run before the view is created,
     * and the value is lost if the fragment is recreated.
     */
    private String mVersion;

    public void setVersion(String version) {
        mVersion = version;
    }

    public void setNegativeClickListener(View.OnClickListener negative) {
        mNegativeListener = negative;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_update, container, false);
        ((TextView) v.findViewById(R.id.dialog_title)).setText(R.string.have_new_version);
        ((TextView) v.findViewById(R.id.dialog_message)).setText(mVersion);
        v.findViewById(R.id.btn_confirm).setOnClickListener(this);
        // AlertDialog.onClick sends this id to mNegativeListener.
        v.findViewById(R.id.btn_cancel).setOnClickListener(this);
        return v;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (mNegativeListener != null) {
            mNegativeListener.onClick(getView());
        }
    }
}
