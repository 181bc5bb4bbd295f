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
		R.drawable.a1_2x, R.drawable.a2_2x, R.drawable.a3_2x, R.drawable.a4_2x, R.drawable.a5_2x,
		R.drawable.a6_2x, R.drawable.a7_2x, R.drawable.a8_2x, R.drawable.a9_2x, R.drawable.a10_2x,
		R.drawable.a1_2x_s, R.drawable.a2_2x_s, R.drawable.a3_2x_s, R.drawable.a4_2x_s, R.drawable.a5_2x_s,
		R.drawable.a6_2x_s, R.drawable.a7_2x_s, R.drawable.a8_2x_s, R.drawable.a9_2x_s, R.drawable.a10_2x_s,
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
