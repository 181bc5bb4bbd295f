/*
 * Runs a phone-number sign-up screen where the user enters a 10-digit phone number, a password and
 * an SMS captcha, and RegisterController does the network work. Sending a captcha locks the phone
 * field, stores the number in phoneNumber and starts a 90-second countdown, which handler_ drives
 * by reposting runnable_ once a second. The controller answers through onGetCaptcha, setCaptcha
 * and onRegisterFinished. Those callbacks share leftCaptchaTime and phoneNumber with the button
 * logic, so the register request always uses the number captured when the captcha was sent.
 */
package rc.letshow.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import rc.letshow.Configure;
import rc.letshow.controller.RegisterController;
import rc.letshow.manager.GoogleAnalyticsManager;
import rc.letshow.manager.UserInfoManager;

public class RegisterActivity extends CustomActionBarActivity implements
		TextWatcher, RegisterController.RegisterCallback {

	/**
	 * Length of the captcha resend countdown, in seconds; runnable_ takes one off this per tick.
	 */
	private static final int CAPTCHA_INTERVAL = 90;

	private static final String REG_QUEST = "點擊註冊按鈕";

	private static final String CAPT_QUEST = "點擊獲取手機驗證碼";

	private RegisterController controller_;
	private EditText phoneEdit_;
	private EditText psdEdit_;
	private EditText captchaEdit_;

	private TextView sendCaptchaBtn_;
	private Button registerBtn_;

	/**
	 * -1 means no countdown is running, and the phone watcher only enables the captcha button when
	 * this is below zero; a positive value is the number of seconds left.
	 */
	private int leftCaptchaTime = -1;
	/**
	 * Set in onSendCaptcha and sent by onRegister, so later edits to the phone field do not change
	 * the number being registered; cleared to "" when the captcha request fails.
	 */
	private String phoneNumber = "";

	@Override
	protected void onSetContentView(Bundle savedInstanceState) {
		setContentView(R.layout.activity_register);
		// Two view hits are sent: one on the default tracker and one on REG_TRACKER.
		GoogleAnalyticsManager.getInstance().gaSendViewHit("注册");
		GoogleAnalyticsManager.getInstance().gaSendViewHit(
				GoogleAnalyticsManager.TrackerName.REG_TRACKER, "啟動註冊頁面");
	}

	@Override
	protected void onAfterSetContentView(Bundle savedInstanceState) {
	    getCustomActionBarTitleView().setText(R.string.register_rcshow_account);

		controller_ = new RegisterController(this);

		registerBtn_ = (Button) findViewById(R.id.register);

		phoneEdit_ = (EditText) findViewById(R.id.phone);
		psdEdit_ = (EditText) findViewById(R.id.password);
		captchaEdit_ = (EditText) findViewById(R.id.captcha);
		sendCaptchaBtn_ = (TextView) findViewById(R.id.send_captcha);

		// This watcher also gates the captcha button: it is enabled only for exactly 10 characters
		// and only while no countdown runs.
		phoneEdit_.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				updateRegisterBtn();
				sendCaptchaBtn_.setEnabled(phoneEdit_.getText().length() == 10
						&& leftCaptchaTime < 0);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		psdEdit_.addTextChangedListener(this);
		captchaEdit_.addTextChangedListener(this);

		// Sets the starting state before any typing: with empty fields both buttons are disabled.
		updateRegisterBtn();
		sendCaptchaBtn_.setEnabled(false);
	}

	/**
	 * Builds a top-aligned toast whose text view is stretched to the full display width, read from
	 * DisplayMetrics.
	 */
	private void showToast() {
		final Toast toast = new Toast(this);
		// 得到toast对象的视图
		View toastView = getLayoutInflater().inflate(R.layout.register_toast,
				null);
		TextView textView = (TextView) toastView.findViewById(R.id.textView);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		textView.setText(R.string.phone_has_registered);
		toast.setGravity(Gravity.TOP, 0, 0);// 设置对齐方式
		toast.setView(toastView);// 设置显示内容
		textView.setMinWidth(dm.widthPixels);
		toast.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	public void onLogin(View v) {
		Intent i = new Intent(this, LoginActivity.class);
		startActivity(i);
	}

	/**
	 * Locks every input until onRegisterFinished unlocks it, so the values cannot change while the
	 * request is running.
	 */
	public void onRegister(View v) {
		phoneEdit_.setEnabled(false);
		psdEdit_.setEnabled(false);
		captchaEdit_.setEnabled(false);
		sendCaptchaBtn_.setEnabled(false);
		controller_.register(phoneNumber, psdEdit_.getText().toString(),
				captchaEdit_.getText().toString());

		GoogleAnalyticsManager.getInstance().gaSendViewHit(
				GoogleAnalyticsManager.TrackerName.REG_TRACKER, "點擊註冊按鈕");
	}

	/**
	 * The phone field is locked first so the number read below matches what the countdown guards;
	 * the first tick runs 1000 ms later.
	 */
	public void onSendCaptcha(View v) {
		phoneEdit_.setEnabled(false);
		leftCaptchaTime = CAPTCHA_INTERVAL;
		updateSendCaptchaBtn(leftCaptchaTime);
		handler_.postDelayed(runnable_, 1000);

		phoneNumber = phoneEdit_.getText().toString();
		controller_.getCode(phoneNumber);

		GoogleAnalyticsManager.getInstance().gaSendViewHit(
				GoogleAnalyticsManager.TrackerName.REG_TRACKER, "點擊獲取手機驗證碼");
	}

	/**
	 * For example, a 10-digit phone, a 6-character password and a 4-character captcha keep the
	 * button disabled until a fifth captcha character is typed.
	 */
	private void updateRegisterBtn() {
		registerBtn_.setEnabled(phoneEdit_.getText().length() == 10
				&& psdEdit_.getText().length() >= 6
				&& captchaEdit_.getText().length() >= 5);
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		updateRegisterBtn();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	/**
	 * A positive time shows the resend label with the seconds left, e.g. 90 gives "(90)", and
	 * disables the button. Zero or below shows the plain label and enables it again for a 10-digit
	 * phone.
	 */
	private void updateSendCaptchaBtn(int leftTime) {
		if (leftTime > 0) {
			sendCaptchaBtn_.setText(getResources().getText(
					R.string.resend_captcha)
					+ "(" + String.valueOf(leftTime) + ")");
			sendCaptchaBtn_.setEnabled(false);
		} else {
			sendCaptchaBtn_.setText(R.string.resend_captcha);
			sendCaptchaBtn_.setEnabled(phoneEdit_.getText().length() == 10);
		}
	}

	private Handler handler_ = new Handler();

	/**
	 * Result 0 or 1027 keeps the countdown running. Any other result resets the button and clears
	 * the state; the tick already posted then takes -1 to -2, shows the plain label, sets -1 again
	 * and does not repost.
	 */
	@Override
	public void onGetCaptcha(int result) {
		phoneEdit_.setEnabled(true);
		// 0: success, 1027: captcha already sent to this number
		if (result != 0 && result != 1027) {
			updateSendCaptchaBtn(0);
			leftCaptchaTime = -1;
			phoneNumber = "";
		}

		GoogleAnalyticsManager.getInstance().gaSendViewHit(
				GoogleAnalyticsManager.TrackerName.REG_TRACKER,
				"點擊獲取手機驗證碼" + "-" + result);
	}

	/**
	 * Filling the field fires the shared watcher, which may enable the register button.
	 */
	@Override
	public void setCaptcha(String captcha) {
		captchaEdit_.setText(captcha);
	}

	/**
	 * Counts down one second per run: from 1 it goes to 0, shows the plain label, stores -1 and
	 * stops reposting.
	 */
	private Runnable runnable_ = new Runnable() {
		@Override
		public void run() {
			updateSendCaptchaBtn(--leftCaptchaTime);
			if (leftCaptchaTime <= 0) {
				leftCaptchaTime = -1;
			} else {
				handler_.postDelayed(this, 1000);
			}
		}
	};

	/**
	 * Restores the inputs whatever the result; passing leftCaptchaTime keeps any running countdown
	 * label. On result 0, the number and password are saved as the last account and set on the
	 * current user before the screen closes.
	 */
	@Override
	public void onRegisterFinished(int result) {
		updateRegisterBtn();
		phoneEdit_.setEnabled(true);
		psdEdit_.setEnabled(true);
		captchaEdit_.setEnabled(true);
		updateSendCaptchaBtn(leftCaptchaTime);
		if (result == 0) {
			// save current info
			Configure.ins().saveLastAccount(phoneNumber,
					psdEdit_.getText().toString());
			UserInfoManager.getInstance().getMyInfo()
					.setMobileNum(phoneNumber);
			finish();
		}

		GoogleAnalyticsManager.getInstance().gaSendViewHit(
				GoogleAnalyticsManager.TrackerName.REG_TRACKER,
				"點擊註冊按鈕" + "-" + result);
	}

	/**
	 * Back cancels a running registration instead of closing the screen; the key is still passed
	 * to the base class afterwards.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (controller_.isRegistering()) {
				controller_.cancelRegister();
			} else {
				finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected boolean isNeedLogin() {
		return false;
	}

	@Override
	public void onBindFinished(int result) {

	}

}
