/*
 * Lets the user enter a nick of at most 24 characters and pick man or woman. The OK button is
 * enabled once both a nick and a gender are present, whichever comes first. Pressing OK hides the
 * keyboard and opens a confirmation dialog, and only its confirm button sends PSetUserInfo with
 * uid, sex and nick. The reply arrives as an EventData of type 4005 on the main thread: a result
 * of 0 shows a success tip and refreshes the user info, and anything else shows a failure tip.
 */
package rc.letshow.ui.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import rc.letshow.api.WidgetApp;
import rc.letshow.api.event.EventData;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.ui.R;
import rc.letshow.ui.dialog.AlertDialog;
import rc.letshow.ui.listeners.BaseTextWatcher;
import rc.letshow.util.Alert;
import rc.letshow.util.TipHelper;

/**
 * 性别设置页面
 */
public class GenderFragment extends Fragment implements View.OnClickListener {

    private EditText mNickText;                                 		//昵称
    private View manView, womanView;                                    //男，女View
    /**
     * NONE is the starting value, and OK is never enabled while the gender is NONE.
     */
    enum GENDER { MAN , WOMAN, NONE }
    private GENDER gender = GENDER.NONE;                        //自定义性别类型
    private TextView  manCheckIcon,  womanCheckIcon;           //男，女选择按钮
    private Drawable checkDrawable, unCheckDrawable;             //设置是否选中的图片
    private View okBtn;                                         //设置按钮

    // alert
    private AlertDialog mWarnDialog;

    public static GenderFragment newInstance() {
        return new GenderFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Both drawables are loaded once per view and later placed on the right side of the check
        // icons.
        checkDrawable = getActivity().getResources().getDrawable(R.drawable.gender_check);
        unCheckDrawable = getActivity().getResources().getDrawable(R.drawable.gender_uncheck);

        //注册event接收事件
        EventBus.getDefault().register(this);

        return inflater.inflate(R.layout.fragment_gender, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mNickText = (EditText) view.findViewById(R.id.et_nick_input);
        // The hint is formatted with 24, the same limit the text watcher enforces.
        mNickText.setHint(getString(R.string.input_limit_nick_hint, 24));

        manView = view.findViewById(R.id.gender_man);
        womanView = view.findViewById(R.id.gender_woman);
        manCheckIcon = (TextView) view.findViewById(R.id.man_check);
        womanCheckIcon = (TextView) view.findViewById(R.id.woman_check);
        okBtn = view.findViewById(R.id.okBtn);

        manView.setOnClickListener(this);
        womanView.setOnClickListener(this);
        okBtn.setOnClickListener(this);

        mNickText.addTextChangedListener(new BaseTextWatcher(){
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //超过24个字则截断，并把光标放回合适的位置
                if (s.length() > 24) {
                    // setText calls the watcher again with 24 characters, which stops the
                    // recursion. For example, pasting 5 characters at index 2 into 22 characters
                    // gives 27; the text is cut to 24 and the cursor goes to 7. Pasting at index
                    // 23 puts the cursor at 24.
                    mNickText.setText(s.subSequence(0, 24));
                    if (start + count < 24) {
                        mNickText.setSelection(start + count);
                    } else {
                        mNickText.setSelection(24);
                    }
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);

                //假如选择了性别输入了昵称，激活ok按钮
                if (s.length() > 0 && gender != GENDER.NONE) {
                    okBtn.setEnabled(true);
                }
            }
        });
    }

    //重载onClick监听事件
    @Override
    public void onClick(View v) {

        int id = v.getId();
        switch (id) {
            // Either gender choice redraws both icons and re-checks whether OK can be enabled.
            case R.id.gender_man:
                gender = GENDER.MAN;
                setGenderStatus();
                break;
            case R.id.gender_woman:
                gender = GENDER.WOMAN;
                setGenderStatus();
                break;

            //按下确定按钮
            case R.id.okBtn:
                //隐藏软键盘
                hideInputMethod();
                setGender();

                break;
        }
    }

    //销毁注销Event
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    //更新个人用户信息面板
    public void onEventMainThread(EventData ev) {
        // Only type 4005 is handled, and its data is expected to be a JSONObject.
        if (4005 == ev.type) {
            JSONObject object = (JSONObject) ev.data;
            // optInt returns 0 when "result" is missing, so such a reply counts as success; a null
            // object counts as failure.
            if (object != null && object.optInt("result") == 0) {
                TipHelper.showShort(R.string.edit_user_info_success);
                //重新刷新用户信息
                UserInfoManager.getInstance().refreshMyInfo();

            } else {
                TipHelper.showShort(R.string.edit_user_info_fail, Gravity.CENTER);
            }
        }
    }

    //设置性别
    private void setGenderStatus() {
        Drawable manDrawable, womanDrawable;
        switch (gender) {
            case MAN:
                manDrawable = checkDrawable;
                womanDrawable = unCheckDrawable;
                break;
            case WOMAN:
                manDrawable = unCheckDrawable;
                womanDrawable = checkDrawable;
                break;
            case NONE:
            default:
                manDrawable = unCheckDrawable;
                womanDrawable = unCheckDrawable;
                break;
        }

        //假如选择了性别输入了昵称，激活ok按钮
        if (mNickText.getText().length() > 0 && gender != GENDER.NONE) {
            okBtn.setEnabled(true);
        }

        manCheckIcon.setCompoundDrawablesWithIntrinsicBounds(null, null, manDrawable, null);
        womanCheckIcon.setCompoundDrawablesWithIntrinsicBounds(null, null, womanDrawable, null);
    }

    private void setGender(){

        // Nothing is sent until the dialog's confirm button is pressed; cancel only dismisses it.
        mWarnDialog = Alert.show(getActivity (),
                "", getActivity().getString(R.string.gender_change_permanent),
                getActivity().getString (R.string.conform), getActivity().getString (R.string.cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mWarnDialog.dismiss ();
                        // set gender
                        Map<String, Object> propers = new HashMap<String, Object>();
                        propers.put ("uid", UserInfoManager.getInstance ().getMyInfo ().getUid());
                        // MAN maps to 1 and any other value to 0.
                        propers.put("sex", (gender == GENDER.MAN) ? 1 : 0);
                        // The Editable itself is stored, not a String copy.
                        propers.put("nick", mNickText.getText());
                        // No callback is given; the outcome arrives later as the type 4005 event
                        // handled in onEventMainThread.
                        WidgetApp.getInstance ().getClientApi ().PSetUserInfo(propers, null);

                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mWarnDialog.dismiss ();
                    }
                }
        );

    }

    //隐藏软件盘
    private void hideInputMethod() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
        // The nick field's window token identifies the window whose soft keyboard is hidden.
        imm.hideSoftInputFromWindow(mNickText.getWindowToken(), 0);
    }

}
