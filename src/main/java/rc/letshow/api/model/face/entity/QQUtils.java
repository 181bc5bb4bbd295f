/*
 * Splits a chat message into a list of Content parts, separating plain text from face markers that
 * start with "[smile=" and end with "[/smile]". createMsgContent walks the string and emits a text
 * part for each run before a marker. It emits a face part for each marker, resolved to a face id
 * through the client's face list when possible, otherwise keeping the raw marker text. Two private
 * helpers parse a bracket-quoted face id and a six-field font block, and each returns the index of
 * the last character it consumed, or -1.
 */
package rc.letshow.api.model.face.entity;

import java.util.List;

import rc.letshow.AppData;
import rc.letshow.api.model.face.FaceInfo;
import rc.letshow.util.Util;

public class QQUtils{
	public final static String  PREFSTART = "[smile=";
	public final static int     PREFSTARTLEN = PREFSTART.length();
	public final static String  PREFEND = "[/smile]";
	public final static int     PREFENDLEN = PREFEND.length();

	/**
	 * The local PREFSTART/PREFEND hide the class constants. Adds a face part as soon as an id is
	 * found, then returns the index of the closing bracket (nEnd + 1), or -1 if there is no id or
	 * no closing quote.
	 */
	private static int handleSysFaceId( String strMsg ,int nPos ,List<Content> arrContent)
	{
		String PREFSTART = "[\"";
		String PREFEND = "\"]";

		// 系统表情id
		int nFaceId = Util.getBetweenInt(strMsg , nPos , PREFSTART , PREFEND, -1);
		if (nFaceId != -1 )
		{
			Content content = new Content() ;
			content.m_nType = ContentType.CONTENT_TYPE_FACE ;
			content.m_nFaceId = nFaceId;
			arrContent.add(content);

			// 寻找表情结束位置
			int nEnd = strMsg.indexOf(PREFEND, nPos+PREFSTART.length());
			if ( nEnd != -1 )
			{
				return nEnd + PREFEND.length()-1;
			}
		}
		return -1;
	}
	/**
	 * Returns false only for an empty message; otherwise it appends to arrContent and returns
	 * true, even when a marker has no closing tag, in which case everything from that marker on is
	 * dropped.
	 */
	public static boolean createMsgContent(String strMsg ,List<Content> arrContent)
	{
		if(Util.isEmptyStr(strMsg))
		{
			return false ;
		}

		int nMsgLen = strMsg.length() ;

		if(strMsg.contains(PREFSTART))
		{
			int i = 0;
			while (i < nMsgLen) {
				int nEnd  = 0 ;

				// 表情前面存在文本信息
				int nFavePos = strMsg.indexOf(PREFSTART , i);
				// nFavePos > i means text comes before the marker; when they are equal the marker
				// starts at i and no text part is made.
				if ( nFavePos > i )
				{ 
					Content content = new Content() ;
					content.m_nType = ContentType.CONTENT_TYPE_TEXT ;
					content.m_strText = strMsg.substring(i, nFavePos);
					arrContent.add(content);
				}
				// 没有表情了 剩下的都是文本信息
				if ( nFavePos == -1 )
				{
					Content content = new Content() ;
					content.m_nType = ContentType.CONTENT_TYPE_TEXT ;
					content.m_strText = strMsg.substring(i, nMsgLen );
					arrContent.add(content);
					return true ;
				}
				//表情结束，
				nEnd = strMsg.indexOf(PREFEND, nFavePos);
				//此处--开始处理，系统表情
				int nTemp = nMsgLen;
				if(nFavePos + PREFSTARTLEN <= nMsgLen)
				{
					nTemp = nFavePos + PREFSTARTLEN;
				}
				
				if( nEnd == -1)
				{ 
					return true ;
				}
				
				// The end index nEnd-1 drops the character just before the closing tag; for
				// "[smile=12][/smile]", nTemp is 7 and nEnd is 10, so strInfo is "12".
				String strInfo = strMsg.substring(nTemp, nEnd-1);
				
				// Looks up the face list held by the app-wide client data, so a face is found only
				// if that list already holds it.
				FaceInfo faceInfo = AppData.getInstance().getClientData().getFaceList().getFaceInfoByInfo(strInfo);
				if (faceInfo != null)
				{
					Content content = new Content() ;
					content.m_nType = ContentType.CONTENT_TYPE_FACE ;
					content.m_nFaceId = faceInfo.m_nId ;
					arrContent.add(content);
				}
				else
				{
					// An unresolved face still gets the FACE type, but it carries the marker text,
					// and m_nFaceId stays 0.
					Content content = new Content() ;
					content.m_nType = ContentType.CONTENT_TYPE_FACE ;
					content.m_strText = strInfo ;//如果替换不掉，就传上默认的文本
					arrContent.add(content);
				}
				// Moves past the closing tag; after "[smile=12][/smile]" at index 0, i becomes 18.
				i = nEnd + PREFENDLEN;
			}
			return true ;
		}
		// 没有表情，整条消息都是文本
		else {		 
        	        Content content = new Content() ;
					content.m_nType = ContentType.CONTENT_TYPE_TEXT ;
					content.m_strText = strMsg ;
								
					arrContent.add(content);
			
					return true ;
						
		}

	
	}
	// 开始处理字体信息
	
	private static int handleFontInfo( String strMsg ,int nPos ,List<Content> arrContent)
	{
		// Reads the text between the quoted brackets starting two characters after nPos; the part
		// it adds holds only the FONT_INFO type, not the parsed values.
		String PREFSTART = "[\"";
		String PREFEND = "\"]";

		// 相关字体信息
		String strFontInfo = Util.getBetweenString( strMsg ,  nPos+2 , PREFSTART , PREFEND);
		if ( !Util.isEmptyStr(strFontInfo))
		{
			String[] array = strFontInfo.split(",") ;

			// Only exactly six comma-separated fields count as font info; any other count returns
			// -1 and adds nothing.
			if ( array.length ==  6 )
			{
				Content content = new Content() ;
				content.m_nType = ContentType.CONTENT_TYPE_FONT_INFO ;
				arrContent.add(content);

				// 寻找结束位置
				int nEnd = strMsg.indexOf(PREFEND, nPos+2);
				if ( nEnd != -1 )
				{
					return nEnd + PREFEND.length() - 1;
				}
			}

		}
		return -1;
	}
}
