/*
 * Builds the dialog from the Bundle that newInstance stores and sends each button click to a
 * listener field, falling back to dismiss. newInstance must create it, since onCreateView reads
 * getArguments() without a null check. onClick picks the listener by the clicked view's id, and
 * AlertUpdateDialog reuses that routing with its own layout.
 */
package rc.letshow.ui.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import rc.letshow.ui.R;

/**
 * Title, message and one or two buttons (layout dialog_alert). A null negative text leaves only
 * the positive button. A button without a listener just closes the dialog. Listeners are read when
 * a button is clicked, so they may be set after show().
 */
public class AlertDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Bundle keys. The texts travel as arguments, so they outlive a recreated fragment, while the
     * listener fields do not, which leaves a recreated dialog's buttons only able to dismiss.
     */
    private static final String TITLE = "title";
    private static final String MESSAGE = "message";
    private static final String POSITIVE = "positive";
    private static final String NEGATIVE = "negative";

    /**
     * Protected so AlertUpdateDialog can set the negative listener and reuse onClick.
     */
    protected View.OnClickListener mPositiveListener;
    protected View.OnClickListener mNegativeListener;

    public static AlertDialog newInstance(String title, String message, String positiveText, String negativeText) {
        AlertDialog d = new AlertDialog();
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        args.putString(MESSAGE, message);
        args.putString(POSITIVE, positiveText);
        args.putString(NEGATIVE, negativeText);
        d.setArguments(args);
        return d;
    }

    public void setLisenter(View.OnClickListener positive, View.OnClickListener negative) {
        mPositiveListener = positive;
        mNegativeListener = negative;
    }

    public void setPositiveClickListener(View.OnClickListener positive) {
        mPositiveListener = positive;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.DialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_alert, container, false);
        Bundle args = getArguments();

        TextView title = (TextView) v.findViewById(R.id.dialog_title);
        String titleText = args.getString(TITLE);
        // TextUtils.isEmpty hides the title for both null and an empty string.
        if (TextUtils.isEmpty(titleText)) {
            title.setVisibility(View.GONE);
        } else {
            title.setText(titleText);
        }
        ((TextView) v.findViewById(R.id.dialog_message)).setText(args.getString(MESSAGE));

        Button confirm = (Button) v.findViewById(R.id.btn_confirm);
        confirm.setText(args.getString(POSITIVE));
        confirm.setOnClickListener(this);

        Button cancel = (Button) v.findViewById(R.id.btn_cancel);
        String negativeText = args.getString(NEGATIVE);
        // Only null hides the button: an empty string still shows an empty button.
        if (negativeText == null) {
            cancel.setVisibility(View.GONE);
        } else {
            cancel.setText(negativeText);
            cancel.setOnClickListener(this);
        }
        return v;
    }

    @Override
    public void onClick(View v) {
        // Any id other than btn_confirm counts as the negative button; only the two buttons are
        // registered here.
        View.OnClickListener l = v.getId() == R.id.btn_confirm ? mPositiveListener : mNegativeListener;
        if (l != null) {
            // The listener replaces dismissal, so it must dismiss the dialog itself if the dialog
            // should close.
            l.onClick(v);
        } else {
            dismiss();
        }
    }
}
