/*
 * Shows confirm-style dialogs and loading dialogs as fragments on a FragmentActivity. The three
 * show overloads differ only in the buttons and click handlers they pass to AlertDialog, and all
 * three add the fragment under the tag "update". The two loading helpers check the context type
 * first and return null when it is not a FragmentActivity.
 */
package rc.letshow.util;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import rc.letshow.ui.dialog.AlertDialog;
import rc.letshow.ui.dialog.AlertLoadingDialog;

public class Alert {
	
	/**
	 * ctx must be a FragmentActivity: this cast is unchecked, so any other Context throws
	 * ClassCastException.
	 */
	public static AlertDialog show(Context ctx,String content,String cfm,String cancel,String cancelBtn,View.OnClickListener cfmHandler,View.OnClickListener cancelHandler) {
		AlertDialog d = AlertDialog.newInstance(content,cfm,cancel,cancelBtn);
		d.setLisenter(cfmHandler,cancelHandler);
		d.show(((FragmentActivity)ctx).getSupportFragmentManager(), "update");
		return d;
	}

	public static AlertDialog show(Context ctx,String content,String cfm,String cfmBtn,View.OnClickListener cfmHandler) {
		AlertDialog d = AlertDialog.newInstance(content,cfm,cfmBtn,null);
		d.setLisenter(cfmHandler,null);
		d.show(((FragmentActivity)ctx).getSupportFragmentManager(), "update");
		return d;
	}
	
	/**
	 * setLisenter is not called here, so this class attaches no handler to either button.
	 */
	public static AlertDialog show(Context ctx,String content,String cfm,String cfmBtn,String cancelBtn) {
		AlertDialog d = AlertDialog.newInstance(content,cfm,cfmBtn,cancelBtn);
		d.show(((FragmentActivity)ctx).getSupportFragmentManager(), "update");
		return d;
	}

	public static AlertLoadingDialog showLoading(Context ctx,String text,View.OnClickListener cancelHandler) {
		AlertLoadingDialog d = null;
		// A context of another type cannot supply getSupportFragmentManager. In that case the
		// message is appended to ExceptionLogUtil's buffer and null is returned, so callers must
		// handle null.
		if(!(ctx instanceof FragmentActivity)) {
			ExceptionLogUtil.log("showNoticeDialog: 当前Updatemanager中的mContext不是FragmentActivity的子类， 无法获取getSupportFragmentManager");
		} else {
			d = AlertLoadingDialog.newInstance(text,true);
			d.setLisenter(cancelHandler);
			d.show(((FragmentActivity)ctx).getSupportFragmentManager(), "loading");
		}
		return d;
	}

	public static AlertLoadingDialog showNoCancelableLoading(Context ctx,String text,View.OnClickListener cancelHandler) {
		AlertLoadingDialog d = null;
		if(!(ctx instanceof FragmentActivity)) {
			ExceptionLogUtil.log("showNoticeDialog: 当前Updatemanager中的mContext不是FragmentActivity的子类， 无法获取getSupportFragmentManager");
		} else {
			// Differs from showLoading only in passing false where showLoading passes true, and in
			// using the tag "loading_icon".
			d = AlertLoadingDialog.newInstance(text,false);
			d.setLisenter(cancelHandler);
			d.show(((FragmentActivity)ctx).getSupportFragmentManager(), "loading_icon");
		}
		return d;
	}

}
