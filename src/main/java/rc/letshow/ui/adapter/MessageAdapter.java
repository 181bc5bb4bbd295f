/*
 * List adapter that shows each ChatMsg as one TextView row, building the text from the message's
 * parsed parts with faces drawn as inline images. Each row keeps its TextView in a ViewHolder
 * stored as the view tag, so recycled rows skip findViewById.
 */
package rc.letshow.ui.adapter;

import android.content.Context;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import rc.letshow.AppData;
import rc.letshow.api.model.face.FaceInfo;
import rc.letshow.api.model.face.FaceList;
import rc.letshow.api.model.face.entity.ChatMsg;
import rc.letshow.api.model.face.entity.Content;
import rc.letshow.api.model.face.entity.ContentType;
import rc.letshow.ui.R;
import rc.letshow.util.Util;

public class MessageAdapter extends BaseAdapter {
	
	private Context _context;
	private List<ChatMsg> messages;
	private LayoutInflater inflater;
	
	private final int m_cxFace;
	private final int m_cyFace;
	/**
	 * Read from the app-wide client data when the adapter is created.
	 */
	private FaceList m_faceList = AppData.getInstance().getClientData().getFaceList();
	
	public MessageAdapter(Context context){
		_context = context;
		messages = new ArrayList<ChatMsg>();
		inflater = LayoutInflater.from(context);
		// getDimension returns a float and the cast drops the fraction, so 20.6 px becomes 20
		// rather than being rounded.
		m_cxFace	= (int)_context.getResources().getDimension(R.dimen.cxFace);
		m_cyFace 	= (int)_context.getResources().getDimension(R.dimen.cyFace);
	}
	/**
	 * Only appends; the list shows the new row after the caller calls notifyDataSetChanged.
	 */
	public void addMessage(ChatMsg message){
		messages.add(message);
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public Object getItem(int position) {
		return messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		
		ChatMsg chatMsg = messages.get(position);
		
		// Every row uses the same layout, so any convertView can be reused by reading its holder.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.message_item, null);
			viewHolder = new ViewHolder();
			viewHolder.messageView = (TextView) convertView.findViewById(R.id.message);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		SpannableStringBuilder strContent = getSpanStrBuilder(_context, chatMsg.m_arrContent);
		viewHolder.messageView.setText(strContent);
		return convertView;
	}
	
    static class ViewHolder{
    	TextView messageView;
    }
	
    /**
     * Appends text parts as they are and face parts as image spans of m_cxFace by m_cyFace; a face
     * with no image span adds nothing, null parts are skipped, and a null context or part list
     * gives null.
     */
    private SpannableStringBuilder getSpanStrBuilder(Context context, List<Content> arrContent) {
		if (context != null && arrContent != null) {
			SpannableStringBuilder spanStrBuilder = new SpannableStringBuilder();
			for (int i = 0; i < arrContent.size(); i++) {
				Content content = arrContent.get(i);
				if (content != null) {
					if (content.m_nType == ContentType.CONTENT_TYPE_TEXT) {
						spanStrBuilder.append(content.m_strText);
					} else if (content.m_nType == ContentType.CONTENT_TYPE_FACE) {
						FaceInfo faceInfo = m_faceList.getFaceInfoById(content.m_nFaceId);
						SpannableString spanStr = Util.getSysFace(
								_context, faceInfo, m_cxFace, m_cyFace);
						if (spanStr != null) {
							spanStrBuilder.append(spanStr);
						}
					}
				}
			}
			return spanStrBuilder;
		}
		return null;
	}
}
