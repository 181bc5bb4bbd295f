package rc.letshow.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import rc.letshow.database.model.News;

public class SystemNewsActivity extends BaseActivity implements View.OnClickListener{
	private View btn_back;
	private TextView tv_title;
	private TextView tv_message;
	private News news;
	public static final int DATA_OK = 1;

	@Override
	public void onActivityCreate(Bundle savedInstanceState) {
		super.onActivityCreate(savedInstanceState);
		// Must come before setContentView, which would otherwise make the feature request throw.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_news);
		news = getIntent().getParcelableExtra("news");
		// A missing extra finishes the screen before any view is bound, so initView never reads a
		// null news object.
		if (news == null) {
			finish();
		} else {
			initView();
			bindListener();
		}
	}

	private void initView() {
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText(R.string.system_msg);
		tv_message = (TextView) findViewById(R.id.news_details);
		tv_message.setText(news.getMessage());
		btn_back = findViewById(R.id.btn_title_left);
	}

	private void bindListener() {
		btn_back.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btn_title_left:
			go2Main();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the key, so the default back behaviour does not also run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
	         go2Main();
	         return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void go2Main() {
		Intent intent = new Intent(this, MainFrame.class);
		// If MainFrame already sits lower in the task, the activities above it are closed instead
		// of stacking a new copy on top.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
}
