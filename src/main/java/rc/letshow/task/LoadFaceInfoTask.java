package rc.letshow.task;

import rc.letshow.AppData;
import rc.letshow.api.model.face.FaceInfo;
import rc.letshow.api.model.face.FaceList;
import rc.letshow.common.task.Task;
import rc.letshow.ui.R;

/**
 * Fills the client's face list at start-up. Faces get the ids 1, 2, ... in the order of FACE_RES;
 * the id is what a chat line carries in "[smile=ID][/smile]", so the order must stay fixed. The
 * delete cell ends every page.
 */
public class LoadFaceInfoTask extends Task {
	private static final int[] FACE_RES = {
		R.drawable.face_1, R.drawable.face_2, R.drawable.face_3, R.drawable.face_4, R.drawable.face_5,
		R.drawable.face_6, R.drawable.face_7, R.drawable.face_8, R.drawable.face_9, R.drawable.face_10,
		R.drawable.face_11, R.drawable.face_12,
	};

	public LoadFaceInfoTask() {
		super(TaskConst.LOAD_FACEINFO_TASK);
	}

	@Override
	protected void doTask() {
		FaceList faceList = AppData.getInstance().getClientData().getFaceList();
		for (int i = 0; i < FACE_RES.length; i++) {
			FaceInfo faceInfo = new FaceInfo();
			faceInfo.m_nId = i + 1;
			faceInfo.m_nResId = FACE_RES[i];
			faceInfo.m_strTip = "[" + faceInfo.m_nId + "]";
			faceList.addFace(faceInfo);
		}

		FaceInfo deleteFace = new FaceInfo();
		deleteFace.m_nResId = R.drawable.delete_button_drawable;
		faceList.setDeleteFace(deleteFace);
	}
}
