/*
 * Shows a reward dialog built from a RewardGift that the factory copied into the fragment
 * arguments. onCreateDialog picks the gift layout when a gift list is present, and the sign layout
 * otherwise. initGiftView then fills up to three fixed slots with names and asynchronously loaded
 * images, and hides the slots that have no gift. The OK button dismisses the fragment, and
 * onDismiss forwards to the listener given through setOnDismissListener.
 */
package rc.letshow.ui.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;

import rc.letshow.api.model.RewardGift;
import rc.letshow.api.model.RewardGiftInfo;
import rc.letshow.ui.R;

public class GiftDialogFragment extends DialogFragment implements View.OnClickListener {

	private static final String DATA = "DATA";

	private List<RewardGiftInfo> mGiftList;

	private DialogInterface.OnDismissListener mDialogListener;

	/**
	 * With a null dlg no arguments are set, so onCreateDialog finds no bundle and falls back to
	 * the sign layout.
	 */
	public static final GiftDialogFragment createGiftDialogFragment(RewardGift dlg) {
		GiftDialogFragment fragment = new GiftDialogFragment();
		if (dlg != null) {
			Bundle bundle = new Bundle();
			bundle.putString("title", dlg.title);
			bundle.putString("subTitle", dlg.subTitle);
			bundle.putString("description", dlg.description);
			bundle.putParcelableArrayList(DATA, dlg.mInfos);
			fragment.setArguments(bundle);
		}
		return fragment;
	}

	@Override
	@NonNull
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = null;
		Bundle bundle = getArguments();
		// containsKey is true even when dlg.mInfos was null, because the key is still written. In
		// that case getParcelableArrayList yields null and the sign layout is chosen as well.
		if (bundle != null && bundle.containsKey(DATA)) {
			mGiftList = bundle.getParcelableArrayList(DATA);

		} else {
			mGiftList = null;
		}

		dialog = createDialog();
		if (mGiftList != null) {
			dialog.setContentView(R.layout.fragment_request_gift);
			initGiftView(dialog);
		} else {
			dialog.setContentView(R.layout.fragment_sign);
		}

		// Both layouts must contain reward_gift_ok_btn, since the lookup result is used directly
		// for the click listener.
		dialog.findViewById(R.id.reward_gift_ok_btn).setOnClickListener(this);
		return dialog;
	}

	private Dialog createDialog() {
		Dialog dialog = new Dialog(getActivity(), R.style.DialogStyle);
		dialog.setCanceledOnTouchOutside(false);
		dialog.getWindow().setWindowAnimations(R.style.WindowAnimation);
		// The listener is read when the dialog is built. onDismiss below also forwards to it.
		dialog.setOnDismissListener(mDialogListener);
		return dialog;
	}

	private void initGiftView(Dialog dialog) {

		final ViewGroup parent = (ViewGroup) dialog.findViewById(R.id.reward_energy_layout);
		final TextView[] tvs = { (TextView) dialog.findViewById(R.id.reward_gift_text1),
				(TextView) dialog.findViewById(R.id.reward_gift_text2), (TextView) dialog.findViewById(R.id.reward_gift_text3) };
		final ImageView[] imgs = { (ImageView) dialog.findViewById(R.id.reward_gift_image1), (ImageView) dialog.findViewById(R.id.reward_gift_image2),
				(ImageView) dialog.findViewById(R.id.reward_gift_image3) };
		final ImageView[] views = { (ImageView) dialog.findViewById(R.id.reward_gift_bg1), (ImageView) dialog.findViewById(R.id.reward_gift_bg2),
				(ImageView) dialog.findViewById(R.id.reward_gift_bg3) };

		// Arguments are non-null here, because initGiftView is only reached when mGiftList came
		// from the bundle.
		Bundle bundle = getArguments();

		((TextView) dialog.findViewById(R.id.reward_gift_title)).setText(bundle.getString("title"));
		((TextView) dialog.findViewById(R.id.reward_gift_subtitle)).setText(bundle.getString("subTitle"));
		((TextView) dialog.findViewById(R.id.reward_gift_des)).setText(bundle.getString("description"));

		// The slot count is fixed by the three views per array, not by the list. For example, 5
		// gifts fill slots 0 to 2 and the rest are ignored, while 2 gifts fill slots 0 and 1 and
		// hide slot 2.
		final int size = tvs.length;
		if (mGiftList != null) {
			int giftSize = mGiftList.size();
			for (int i = 0; i < size; i++) {
				if (i < giftSize) {
					RewardGiftInfo info = mGiftList.get(i);
					tvs[i].setText(info.name);
					final ImageView imageView = imgs[i];
					// Loading is asynchronous, so the bitmap lands in the captured final ImageView
					// later. A failed or cancelled load leaves the image the layout already shows.
					ImageLoader.getInstance().loadImage(info.url, new ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String s, View view) {

						}

						@Override
						public void onLoadingFailed(String s, View view, FailReason failReason) {

						}

						@Override
						public void onLoadingComplete(String s, View view, Bitmap bitmap) {
							if(bitmap!=null)
								imageView.setImageBitmap(bitmap);
						}

						@Override
						public void onLoadingCancelled(String s, View view) {

						}
					});
				} else {
					// Hides the parent's child at the same index, so the children of
					// reward_energy_layout must be ordered like the three slots.
					parent.getChildAt(i).setVisibility(View.GONE);
				}
			}
		}
	}

	public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
		mDialogListener = listener;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (mDialogListener != null) {
			mDialogListener.onDismiss(dialog);
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// A back-press cancel is followed by the dialog's dismiss, which reaches the listener
		// through onDismiss, the same way the OK button does.
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.reward_gift_ok_btn:
			// Unlike dismiss(), this does not fail when the host state has already been saved, so
			// a late tap on OK still closes the dialog.
			dismissAllowingStateLoss();
			break;

		default:
			break;
		}
	}
}
