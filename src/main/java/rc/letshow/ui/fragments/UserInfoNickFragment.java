/*
 * Edits one profile field. onViewCreated picks nick or sign from the category text and fills the
 * input from the cached PersonInfo. save sends a map of that field plus the uid to the host
 * activity, which must implement PersonLogic. The result comes back as a ClientEvent on the
 * EventBus, so the fragment stays registered from onCreateView to onDestroyView. The event closes
 * the loading dialog and, on success, pops this fragment off the back stack.
 */
package rc.letshow.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;

import rc.letshow.api.event.ClientEvent;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.protocol.PersonLogic;
import rc.letshow.ui.R;
import rc.letshow.ui.model.PersonInfo;
import rc.letshow.util.Alert;
import rc.letshow.util.TipHelper;

/**
 * Edits one text field of the profile, the nick or the sign, chosen by the category text
 * (getString(R.string.nick) or getString(R.string.sign)). Done saves through the activity's
 * PersonLogic; the screen closes when the save succeeds.
 */
public class UserInfoNickFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = UserInfoNickFragment.class.getSimpleName();
    /**
     * Argument keys prefixed with the class name; newInstance writes both and onViewCreated reads
     * them.
     */
    private static final String CATEGORY_KEY = TAG + "CATEGORY_KEY";
    private static final String UID_KEY = TAG + "UID_KEY";
    /**
     * The same nick limit as the other nick inputs.
     */
    private static final int NICK_MAX_LENGTH = 24;

    /**
     * The user whose info is prefilled and sent with the save.
     */
    private long _uid;
    /**
     * "nick" or "sign": the profile field this screen edits.
     */
    private String mField;
    private EditText mEdit;
    private DialogFragment uploadDialog;

    public static UserInfoNickFragment newInstance(String category, long uid) {
        UserInfoNickFragment fragment = new UserInfoNickFragment();
        Bundle bundle = new Bundle();
        bundle.putString(CATEGORY_KEY, category);
        bundle.putLong(UID_KEY, uid);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Paired with unregister in onDestroyView.
        EventBus.getDefault().register(this);
        return inflater.inflate(R.layout.fragment_user_info_nick, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String category = getArguments().getString(CATEGORY_KEY);
        _uid = getArguments().getLong(UID_KEY);
        // Any category other than the exact nick string is treated as the sign.
        mField = getString(R.string.nick).equals(category) ? "nick" : "sign";

        ((TextView) view.findViewById(R.id.tv_title)).setText(category);
        mEdit = (EditText) view.findViewById(R.id.et_nick_input);
        PersonInfo info = UserInfoManager.getInstance().getBaseInfo(_uid);
        if ("nick".equals(mField)) {
            // Only the nick gets a length limit; the sign input has none here.
            mEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(NICK_MAX_LENGTH)});
            mEdit.setText(info.getNick());
        } else {
            mEdit.setText(info.getSign());
        }
        // Puts the caret after the prefilled text.
        mEdit.setSelection(mEdit.getText().length());

        view.findViewById(R.id.btn_back).setOnClickListener(this);
        view.findViewById(R.id.btn_done).setOnClickListener(this);
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                exit();
                break;
            case R.id.btn_done:
                save();
                break;
        }
    }

    private void save() {
        String text = mEdit.getText().toString();
        // A nick cannot be empty; a sign can.
        if ("nick".equals(mField) && text.trim().length() == 0) {
            TipHelper.showShort(R.string.input_empty);
            return;
        }
        // The loading dialog can't be cancelled, so it stays until a result event dismisses it.
        uploadDialog = Alert.showNoCancelableLoading(getActivity(), getString(R.string.uploading), null);

        Map<String, Object> propers = new HashMap<String, Object>(2);
        // The map carries only the edited field and the uid.
        propers.put(mField, text);
        // The uid is stored boxed as a Long.
        propers.put("uid", _uid);
        ((PersonLogic) getActivity()).editPropers(propers);
    }

    /**
     * 1019: the profile was saved, so the screen closes. 1035: the save failed (a tip has been
     * shown), so the screen stays for another try.
     */
    public void onEventMainThread(ClientEvent event) {
        LogUtil.d(TAG, "onEventMainThread,type:%d", event.type);
        // Other event types are ignored.
        if (ClientEvent.B_MY_INFO_UPDATE == event.type || ClientEvent.B_MY_INFO_UPDATE_ERROR == event.type) {
            // isAdded skips a dialog that was never shown or is already gone.
            if (uploadDialog != null && uploadDialog.isAdded()) {
                uploadDialog.dismiss();
                uploadDialog = null;
            }
            // Any success event received while registered closes the screen, whether or not this
            // screen sent the save.
            if (ClientEvent.B_MY_INFO_UPDATE == event.type) {
                exit();
            }
        }
    }

    private void exit() {
        // Pops synchronously, so this fragment's onDestroyView and its unregister run as part of
        // the pop.
        getFragmentManager().popBackStackImmediate();
    }
}
