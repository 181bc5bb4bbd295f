package rc.letshow.protocol;

import java.util.Map;

/**
 * 个人信息相关请求
 * 
 */
public interface PersonLogic {

	/**
	 * 获取用户信息
	 */
	public void getUserInfo();

	/**
	 * 编辑资料
	 * 
	 * @param properties
	 */
	public void editPropers(Map<String, Object> properties);

	/**
	 * 上传头像
	 * 
	 * @param filePath
	 *            头像文件
	 */
	public void uploadIcon(String filePath);

	/**
	 * 取消上传头像
	 */
	public void cancelUploadIcon();

	/**
	 * 删除头像
	 */
	public void deleteIcon();

}
