/*
 * Lists singer tasks as rows showing a gift image, the reward, a progress fraction and a progress
 * bar. Only title views are built: getContentView returns null, and the expand/collapse callbacks
 * and onClick have empty bodies. The gift image comes from GiftManager, where the task's giftId
 * selects a PropItemInfo whose imageUrl is appended to the manager's image host. setTaskList keeps
 * the caller's list by reference, so gc empties that list too.
 */
package rc.letshow.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nhaarman.listviewanimations.itemmanipulation.ExpandCollapseListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import rc.letshow.api.model.gift.PropItemInfo;
import rc.letshow.gift.GiftManager;
import rc.letshow.ui.R;
import rc.letshow.ui.component.BaseExpandableListItemAdapter;
import rc.letshow.ui.model.SingerTaskInfo;

public class SingerTaskListViewAdapter extends
		BaseExpandableListItemAdapter<SingerTaskInfo> implements
		View.OnClickListener, ExpandCollapseListener {

	static class TitleHolder {
		public ImageView iv_gift;
		public TextView tv_reward;
		public TextView tv_progress;
		public ProgressBar progressBar;
	}

	private LayoutInflater mInflater;
	private ArrayList<SingerTaskInfo> taskList;
	
	/**
	 * Caches images in memory and on disk; no placeholder drawables are set.
	 */
	private DisplayImageOptions options;

	public SingerTaskListViewAdapter(Context context) {
		super(context);
		mInflater = LayoutInflater.from(context);
		setExpandCollapseListener(this);

		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true).build();
	}

	/**
	 * Stores the reference only, without copying or notifying the view.
	 */
	public void setTaskList(ArrayList<SingerTaskInfo> task) {
		this.taskList = task;
	}

	@Override
	public int getCount() {
		return (taskList != null) ? taskList.size() : 0;
	}

	@Override
	public SingerTaskInfo getItem(int location) {
		return (taskList != null) ? taskList.get(location) : null;
	}

	@Override
	public void onClick(View v) {

	}

    @Override
    public View getTitleView(int position, View convertView, ViewGroup parent) {
        TitleHolder titleHolder;
        if(convertView == null) {
            convertView = mInflater.inflate(R.layout.singer_task_item, parent, false);
            titleHolder = getTitleHolder(convertView, parent);
        } else {
             titleHolder = (TitleHolder) convertView.getTag();
        }
        bindDataTitleView(position, titleHolder);
        return convertView;
    }

	private TitleHolder getTitleHolder(View convertView, ViewGroup parent) {
		TitleHolder titleHolder = new TitleHolder();
		titleHolder.iv_gift = (ImageView) convertView.findViewById(R.id.iv_gift);
		titleHolder.tv_reward = (TextView) convertView
				.findViewById(R.id.tv_reward);
		titleHolder.tv_progress = (TextView) convertView
				.findViewById(R.id.tv_progress);
		titleHolder.progressBar = (ProgressBar) convertView
				.findViewById(R.id.progressBar);
		convertView.setTag(titleHolder);
		return titleHolder;
	}

	private void bindDataTitleView(int position, TitleHolder titleHolder) {
		SingerTaskInfo info = getItem(position);
		if(info != null) {
			PropItemInfo giftInfo = GiftManager.getInstance().getGiftItem(info.giftId);
			// An unknown giftId leaves the gift ImageView as it was.
			if(giftInfo != null) {
				
				String imgurl = GiftManager.getInstance().getImageHost() + giftInfo.imageUrl;
				ImageLoader.getInstance().displayImage(imgurl, titleHolder.iv_gift, options, null);
			}
			// The count shown is capped at target: progress 7 with target 5 reads "5/5", while
			// progress 3 reads "3/5".
			titleHolder.tv_progress.setText(String.format("%d/%d",  info.progress > info.target ? info.target : info.progress, info.target));
			titleHolder.tv_reward.setText(String.valueOf(info.reward));
			// The max is set before the progress so the raw progress is clamped against this
			// task's target rather than a recycled row's old max.
			titleHolder.progressBar.setMax(info.target);
			titleHolder.progressBar.setProgress(info.progress);
		}
	}

	@Override
	public void onItemExpanded(int position) {

	}

	@Override
	public void onItemCollapsed(int position) {

	}

	/**
	 * Empties the caller's list as well, since it is held by reference, and leaves getCount at 0.
	 */
	public void gc() {
		 if (taskList != null) {
			  taskList.clear();
			  taskList = null;
		 }
	}
	
	/**
	 * Returns null for every position, because task rows have no content view.
	 */
	@Override
	public View getContentView(int position, View convertView, ViewGroup parent) {
		return null;
	}
}
