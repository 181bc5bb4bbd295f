/*
 * Starts RCShowService on every broadcast it receives, logging only the action. The intent it
 * sends has no extras, so the service only runs its auto-login check, never a download.
 */
package rc.letshow.api.services.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import rc.letshow.api.services.RCShowService;
import rc.letshow.common.utils.LogUtil;

public class ReceiverFilter extends BroadcastReceiver
{
	public final static String TAG = "ReceiverFilter";
	
	@Override
	public void onReceive( Context context, Intent intent )
	{
		String action = intent.getAction();
		LogUtil.d( TAG, "onReceive:%s", action );
		
		Intent serviceIntent = new Intent( context, RCShowService.class );
		context.startService( serviceIntent );		
	}

}
