/*
 * Holds one saved account entry and turns it into a single comma-separated line.
 */
package rc.letshow.api.model.login;

public class LoginAccountInfo {
    public String m_strUser = "";
    public String m_strPwd = "";
    public int m_nStatus;

    public long m_uid;
    public boolean m_bRememberPwd;
    public boolean m_bAutoLogin;

	@Override
	public String toString()
	{
		// Produces user,password,status,uid,remember,auto, with the two flags as 1 or 0 and a
		// trailing newline. For example, it gives "u,p,5,42,1,0\n".
		StringBuilder sb = new StringBuilder();
		sb.append(m_strUser);
		sb.append(",");
		sb.append(m_strPwd);
		sb.append(",");
		sb.append(m_nStatus);
		sb.append(",");
		sb.append(m_uid);
		sb.append(",");
		sb.append(m_bRememberPwd ? 1 : 0);
		sb.append(",");
		sb.append(m_bAutoLogin ? 1 : 0);
		sb.append("\n");

		return sb.toString();
	}
}
