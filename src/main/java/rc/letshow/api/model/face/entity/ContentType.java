package rc.letshow.api.model.face.entity;

/**
 * QQUtils emits only TEXT, FACE and FONT_INFO pieces.
 */
public enum ContentType
{
	CONTENT_TYPE_UNKNOWN,//未知
	CONTENT_TYPE_FONT_INFO,//字体信息
	CONTENT_TYPE_TEXT,//文本
	CONTENT_TYPE_FACE,//表情
	CONTENT_TYPE_CUSTOM_FACE,//自定义图片
	CONTENT_TYPE_OFF_PIC//离线图片
}
