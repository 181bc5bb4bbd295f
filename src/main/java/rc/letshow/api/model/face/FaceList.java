package rc.letshow.api.model.face;

import java.util.ArrayList;
import java.util.List;

/**
 * The system faces, shown in pages of m_nFaceCntOfOnePage cells: the faces of the page and, as the
 * last cell, the delete face when one is set. Filled once by LoadFaceInfoTask on a worker thread
 * and read by the UI, hence the synchronized methods.
 */
public class FaceList {
	/** Cells on one page, the delete face included: 3 rows of 7. */
	public int m_nFaceCntOfOnePage = 21;

	private List<FaceInfo> m_arrFace = new ArrayList<FaceInfo>();
	private FaceInfo m_deleteFace;

	public synchronized void addFace(FaceInfo faceInfo) {
		m_arrFace.add(faceInfo);
	}

	/** The cell that deletes the character before the cursor; it is not a face of its own. */
	public synchronized void setDeleteFace(FaceInfo faceInfo) {
		m_deleteFace = faceInfo;
	}

	private int facesOfOnePage() {
		return m_deleteFace != null ? m_nFaceCntOfOnePage - 1 : m_nFaceCntOfOnePage;
	}

	public synchronized int getPageCount() {
		int n = facesOfOnePage();
		return (m_arrFace.size() + n - 1) / n;
	}

	/** A new list holding page nPage's faces, then the delete face. */
	public synchronized List<FaceInfo> getFacePage(int nPage) {
		int n = facesOfOnePage();
		int start = nPage * n;
		int end = Math.min(start + n, m_arrFace.size());
		List<FaceInfo> page = new ArrayList<FaceInfo>(m_arrFace.subList(start, end));
		if (m_deleteFace != null) {
			page.add(m_deleteFace);
		}
		return page;
	}

	/** The face with this id, or null. */
	public synchronized FaceInfo getFaceInfoById(int nId) {
		for (FaceInfo faceInfo : m_arrFace) {
			if (faceInfo.m_nId == nId) {
				return faceInfo;
			}
		}
		return null;
	}

	/**
	 * The face named by the text inside a "[smile=...]" marker, which is the face id (see
	 * Util.getSysFace), or null.
	 */
	public synchronized FaceInfo getFaceInfoByInfo(String strInfo) {
		for (FaceInfo faceInfo : m_arrFace) {
			if (String.valueOf(faceInfo.m_nId).equals(strInfo)) {
				return faceInfo;
			}
		}
		return null;
	}
}
