/*
 * Holds a list of UserInfo entries for an audience list and turns clicks on the leave button into
 * EventBus events. Each click posts an EventData with an action id and the view's tag, then
 * disables the clicked view for a few seconds.
 */
package rc.letshow.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.util.List;

import rc.letshow.api.event.EventData;
import rc.letshow.api.model.UserInfo;
import rc.letshow.ui.R;
import rc.letshow.ui.component.CircleImageView;

public class AudienceAdpter extends BaseAdapter implements View.OnClickListener {

    /**
     * setAudiences must be called before the list is shown, since getCount reads this list without
     * a null check.
     */
    private List<UserInfo> audiences;
    private boolean forceLeaveEnable;
    private Context m_context;
    private int myRole = 0;

    private LayoutInflater inflater;

    private int color_singer;
    private int color_double;
    LinearLayout.LayoutParams params;

    public AudienceAdpter(Context context) {
        m_context = context;
        inflater = LayoutInflater.from(m_context);
        color_singer = m_context.getResources().getColor(R.color.gift_item_background_singular);
        color_double = m_context.getResources().getColor(R.color.gift_item_background_even);
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.rightMargin = 3;
    }

    public void setMyRole(int myRole) {
        this.myRole = myRole;
        // Changing the role always clears the force-leave flag.
        this.forceLeaveEnable = false;
    }

    @Override public int getCount() {
        return audiences.size();
    }

    @Override public Object getItem(int position) {
        return audiences.get(position);
    }

    @Override public long getItemId(int position) {
        // Every row reports id 0, so item ids cannot tell rows apart.
        return 0;
    }

    public class AudienceViewHolder {
        public View item_container;
        public CircleImageView iv_icon;
        public TextView tv_name;
        public LinearLayout ll_medal;
        public ImageView iv_indentity;
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
        return convertView;
    }

    @Override public void onClick(final View v) {
        // Views other than btn_leave post an event with id 0.
        int performId = 0;
        switch (v.getId()) {
            case R.id.btn_leave:
                performId = 4030;
                break;
        }

        // The tag of the clicked view travels as the event payload, so it must be set on the
        // button by whoever binds it.
        EventBus.getDefault().post(new EventData(performId, v.getTag()));
        // Block repeated clicks for a short while
        v.setEnabled(false);
        // The parameter is final so the delayed runnable can re-enable this same view after 3000
        // ms.
        v.postDelayed(new Runnable() {
            @Override
            public void run() {
                v.setEnabled(true);
            }
        }, 3000);
    }

    public void setAudiences(List<UserInfo> audiences) {
        this.audiences = audiences;
    }
}
