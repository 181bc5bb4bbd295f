package rc.letshow.api.model.face.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * One chat message as its parsed pieces of text and faces (see QQUtils.createMsgContent).
 */
public class ChatMsg
{
	public List<Content> m_arrContent = new ArrayList<Content>();
}
