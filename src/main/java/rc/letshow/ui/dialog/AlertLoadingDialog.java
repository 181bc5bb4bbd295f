/*
 * Shows a loading text from the arguments set by newInstance and forwards cancellation of the
 * dialog to one optional listener field. The cancelable flag passed to newInstance decides whether
 * back or an outside touch can cancel at all.
 */
package rc.letshow.ui.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import rc.letshow.ui.R;

/**
 * A spinner with a text (layout dialog_alert_loading). When the dialog is cancelled (back or an
 * outside touch, if cancelable), the cancel listener is called.
 */
public class AlertLoadingDialog extends DialogFragment {
    private static final String TEXT = "text";

    private View.OnClickListener mCancelListener;

    public static AlertLoadingDialog newInstance(String text, boolean cancelable) {
        AlertLoadingDialog d = new AlertLoadingDialog();
        Bundle args = new Bundle();
        args.putString(TEXT, text);
        d.setArguments(args);
        // With false, back and outside touches don't cancel the dialog, so the cancel listener
        // isn't reached that way.
        d.setCancelable(cancelable);
        return d;
    }

    public void setLisenter(View.OnClickListener cancel) {
        mCancelListener = cancel;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.DialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_alert_loading, container, false);
        ((TextView) v.findViewById(R.id.dialog_message)).setText(getArguments().getString(TEXT));
        return v;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (mCancelListener != null) {
            // The listener receives the dialog's content view, since no button was clicked.
            mCancelListener.onClick(getView());
        }
    }
}
