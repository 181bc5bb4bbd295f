/*
 * Shows the user's coin balance and lets them buy a show card for a chosen number of months. A
 * top-up button opens a web payment page. A ShowCardController created in onAfterSetContentView
 * runs the query and purchase tasks and reports back through onShowCardResult. That callback hides
 * the loading view and, on a 200 code, writes the returned coinBalance into the label, the cached
 * user info and an event-bus update. The controller must exist before onStart queries status, and
 * its tasks are deleted when the activity is destroyed.
 */
package rc.letshow.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

import rc.letshow.AppData;
import rc.letshow.api.event.ClientEvent;
import rc.letshow.api.services.TokenInfo;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.controller.ShowCardController;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.task.TaskConst;
import rc.letshow.util.ExceptionLogUtil;

public class BuyShowcardActivity extends CustomActionBarActivity
		implements ShowCardController.ShowCardControllerCallback{

	private ShowCardController controller_;
	private TextView balance;
	private View loading;
	
	public static final String ACTION_SHOW_COIN_BALANCE = "ACTION_SHOW_COIN_BALANCE";
	@Override
	protected void onSetContentView(Bundle savedInstanceState) {
		setContentView(R.layout.activity_buy_showcard);
	}

	@Override
	protected void onAfterSetContentView(Bundle savedInstanceState) {
		getCustomActionBarTitleView().setText(R.string.buy_showcard);
		TextView rightBtn =  getCustomActionBarRightView();
		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setText(R.string.store_money);
		rightBtn.setOnClickListener( new View.OnClickListener(){
			public void onClick(View arg0)
			{
				// Without a token the payment page is not opened and the click does nothing.
				TokenInfo tInfo = AppData.getInstance().getClientData().tokenInfo;
				if ( tInfo != null )
				{
					// Only the token is URL-encoded, since it may hold characters that are not
					// allowed in a query parameter; uid, type and kind are appended as they stand.
					String webUrl = "https://www.pay.example/index.php?c=home&a=autoLogin&goto=mobilepay.index&scdc=1&token_type=2&param="
							+ URLEncoder.encode(tInfo.token)
							+ "&uid="
							+ tInfo.uid 
							+ "&type="
							+ tInfo.type
							+ "&kind="
							+ tInfo.kind;
					// The URL carries the login token, so only the uid is logged
					LogUtil.d("BuyShowcardActivity", "goto pay uid:%s", tInfo.uid );

					Intent intent = new Intent( BuyShowcardActivity.this , 
							WebViewActivity.class );
					intent.putExtra("ACTION_WEBVIEW_URL", webUrl);
					intent.putExtra("ACTION_WEBVIEW_TITLE", getResources().getString(R.string.store_money));
					intent.putExtra("ACTION_WEBVIEW_BACK_TYPE", 1);
					BuyShowcardActivity.this.startActivityForResult( intent, 0);
				}
			}
		});
		
		loading = (View) findViewById(R.id.loading);
		
		controller_ = new ShowCardController();
		controller_.setShowCardControllerCallback(this);
		balance = (TextView) findViewById(R.id.balance);
		// A caller may pass a known balance so it shows before the query returns; the default of
		// -1 means none was passed, and the label keeps its layout text.
		int coin = getIntent().getIntExtra(ACTION_SHOW_COIN_BALANCE, -1);
		if (coin >= 0)
			balance.setText(String.valueOf(coin));
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// The status is queried on every start, so the balance is refreshed after returning from
		// the payment page opened above.
		controller_.queryShowCardStatus();
		loading.setVisibility(View.VISIBLE);
	}
	
	@Override
	protected void onActivityDestroy() {
		super.onActivityDestroy();
		controller_.deleteAllTask();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if ( id == R.id.action_settings )
			return true;
		return super.onOptionsItemSelected(item);
	}

	public void onPay(View v)
	{
		// Each cost button id maps to a month count, e.g. cost6 gives 6; any other id keeps 0 and
		// passes that to the controller.
		int month = 0;
		switch( v.getId() )
		{
			case R.id.cost1:
				month = 1;
				break;
			case R.id.cost2:
				month = 2;
				break;
			case R.id.cost3:
				month = 3;
				break;
			case R.id.cost6:
				month = 6;
				break;
			case R.id.cost12:
				month = 12;
				break;	
		}
		controller_.buyShowCard(month);
		loading.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onShowCardResult(int taskName, int retCode, JSONObject object) {
		try 
		{
			if (TaskConst.QUERY_SHOW_CARD == taskName) 
			{
				loading.setVisibility(View.GONE);
				if (retCode == 200) 
				{
					// coinBalance arrives as a string and is parsed; a missing key throws
					// JSONException, which is the only exception caught below.
					int coin = Integer.parseInt(object.getString("coinBalance"));
					balance.setText(String.valueOf(coin));
					UserInfoManager.getInstance().getMyInfo().setCoin(coin);
					EventBus.getDefault().post(new ClientEvent(ClientEvent.B_MY_INFO_UPDATE, null));
				}
			} 
			else if (TaskConst.BUY_SHOW_CARD == taskName) 
			{
				loading.setVisibility(View.GONE);
				if (retCode == 200) 
				{
					// A 200 code alone does not mean success: the body's result must be 0, and it
					// defaults to 0 when absent. Only then is RESULT_OK set, so the starting
					// activity learns that a purchase went through.
					int result = object.optInt("result", 0);
					if(result == 0){
						setResult(RESULT_OK);
						int coin = Integer.parseInt(object.getString("coinBalance"));
						balance.setText(String.valueOf(coin));
						UserInfoManager.getInstance().getMyInfo().setCoin(coin);
						EventBus.getDefault().post(new ClientEvent(ClientEvent.B_MY_INFO_UPDATE, null));
					}
				}
			}
		} 
		catch (JSONException e) 
		{
			ExceptionLogUtil.logException(e);
		}
	}
}
