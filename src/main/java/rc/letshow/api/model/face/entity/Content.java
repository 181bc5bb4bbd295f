/*
 * One parsed message part; its type starts as unknown, and the type decides whether text or face
 * id applies.
 */
package rc.letshow.api.model.face.entity;

public class Content
{
	public ContentType m_nType = ContentType.CONTENT_TYPE_UNKNOWN;
	public String m_strText;
	public int m_nFaceId;
}
