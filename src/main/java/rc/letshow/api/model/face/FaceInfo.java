/*
 * Record of one face: file name, resource id, numeric id and tip text.
 */
package rc.letshow.api.model.face;

public class FaceInfo {
	public String m_strFileName;
	public int m_nResId;
	public int m_nId;
	public String m_strTip; //页面需要显示 
}
