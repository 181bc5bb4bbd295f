/*
 * Shows one user's profile from UserInfoManager. onViewCreated binds the cached PersonInfo at once
 * and asks the manager for a fresh copy, whose callback rebinds through bindDataView. The uid
 * comes from the arguments written by createUserInfoFragment, and the userInfo field doubles as
 * the flag that the view still exists.
 */
package rc.letshow.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import rc.letshow.manager.UserInfoManager;
import rc.letshow.ui.R;
import rc.letshow.ui.UserInfoActivity;
import rc.letshow.ui.UserInfoEditActivity;
import rc.letshow.ui.component.AvatarView;
import rc.letshow.ui.model.PersonInfo;

/**
 * The profile card of one user: avatar, nick, ID and sign. The cached info is shown at once and
 * refreshed from the server. On your own card an edit button opens UserInfoEditActivity.
 */
public class UserInfoFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = "UserInfoFragment";
    private static final String UID_KEY = TAG + "UID_KEY";

    /**
     * Set once in onCreate and used for loading, for the edit check and for the avatar.
     */
    private int _uid;
    /**
     * Null once the view is gone, which makes a late server reply skip binding.
     */
    private PersonInfo userInfo;

    private AvatarView iv_avatar;
    private TextView tv_nick;
    private TextView tv_id;
    private TextView tv_sign;

    public static Fragment createUserInfoFragment(int uid) {
        UserInfoFragment fragment = new UserInfoFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(UID_KEY, uid);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the uid written by createUserInfoFragment; a missing key reads as 0.
        _uid = getArguments().getInt(UID_KEY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user_info, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        iv_avatar = (AvatarView) view.findViewById(R.id.iv_avatar);
        tv_nick = (TextView) view.findViewById(R.id.tv_nick);
        tv_id = (TextView) view.findViewById(R.id.tv_id);
        tv_sign = (TextView) view.findViewById(R.id.tv_sign);
        view.findViewById(R.id.btn_back).setOnClickListener(this);

        View editBtn = view.findViewById(R.id.edit);
        // Only your own card keeps the edit button; on other cards it is gone entirely.
        if (_uid == UserInfoManager.getInstance().getMyUid()) {
            editBtn.setOnClickListener(this);
        } else {
            editBtn.setVisibility(View.GONE);
        }

        // The cached copy, bound below before the server reply arrives.
        userInfo = UserInfoManager.getInstance().getBaseInfo(_uid);
        UserInfoManager.getInstance().updateUserInfo(_uid, new UserInfoManager.UserBaseInfoListener() {
            @Override
            public void onUserBaseInfoUpdate(long uid, PersonInfo personInfo, boolean fromCache) {
                // A reply after onDestroyView finds userInfo null and is ignored, as is a null
                // personInfo, so the views are touched only while they exist.
                if (userInfo != null && personInfo != null) {
                    userInfo = personInfo;
                    bindDataView();
                }
            }
        });
        // Binds the cached info now; onResume binds it again right after.
        bindDataView();
    }

    /**
     * Rebinds on coming back from UserInfoEditActivity, which edits the same cached info.
     */
    @Override
    public void onResume() {
        super.onResume();
        bindDataView();
    }

    @Override
    public void onDestroyView() {
        userInfo = null;
        super.onDestroyView();
    }

    private void bindDataView() {
        iv_avatar.loadAvatar(_uid);
        tv_nick.setText(userInfo.getNick());
        String account = userInfo.getAccount();
        // Example: account "1234" shows "ID:1234"; an empty or null account leaves the line blank.
        tv_id.setText(TextUtils.isEmpty(account) ? "" : "ID:" + account);
        String sign = userInfo.getSign();
        // An empty sign shows the sign_empty placeholder text.
        tv_sign.setText(TextUtils.isEmpty(sign) ? getString(R.string.sign_empty) : sign);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The back button asks the host activity to exit, so this fragment must sit in
            // UserInfoActivity.
            case R.id.btn_back:
                ((UserInfoActivity) getActivity()).exit();
                break;
            case R.id.edit:
                startActivity(new Intent(getActivity(), UserInfoEditActivity.class));
                break;
        }
    }
}
