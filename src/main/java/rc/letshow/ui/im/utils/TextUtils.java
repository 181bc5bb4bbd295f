/*
 * Renders chat text into Android views. Each [image]url[/image] segment becomes an ImageView
 * loaded by Universal Image Loader, or a placeholder string when no layout is given. The remaining
 * text is parsed by QQUtils into text and face items, and getSpanStrBuilder turns those into a
 * SpannableStringBuilder with face images. A single instance is built when the class loads and
 * reads the face list and two face sizes from app resources, so the app context and client data
 * must be ready by then.
 */
package rc.letshow.ui.im.utils;

import android.content.Context;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import rc.letshow.AppApplication;
import rc.letshow.AppData;
import rc.letshow.api.model.face.FaceInfo;
import rc.letshow.api.model.face.FaceList;
import rc.letshow.api.model.face.entity.Content;
import rc.letshow.api.model.face.entity.ContentType;
import rc.letshow.api.model.face.entity.QQUtils;
import rc.letshow.ui.R;
import rc.letshow.util.Util;

public class TextUtils {

    private FaceList m_faceList;

    private int m_cxFace;
    private int m_cyFace;

    private int mSmall_cxFace;
    private int mSmall_cyFace;

    /**
     * Scratch list reused by every replaceFaceIfContain call and emptied at the end of each call,
     * so calls must not run concurrently.
     */
    private List<Content> mContents;

    private DisplayImageOptions options;

    private static TextUtils mInstance = new TextUtils();

    private TextUtils() {
        // While loading, the default image is shown; empty or failed URLs show the error image.
        // Images are cached on disk but not in memory.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.im_image_default)
                .showImageForEmptyUri(R.drawable.im_image_load_error)
                .showImageOnFail(R.drawable.im_image_load_error)
                .resetViewBeforeLoading(false)
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .build();

        Context _context = AppApplication.getContext();
        m_faceList = AppData.getInstance().getClientData().getFaceList();
        m_cxFace = _context.getResources().getDimensionPixelSize(R.dimen.cxFace);
        m_cyFace = _context.getResources().getDimensionPixelSize(R.dimen.cyFace);
        mSmall_cxFace = _context.getResources().getDimensionPixelSize(R.dimen.small_cxFace);
        mSmall_cyFace = _context.getResources().getDimensionPixelSize(R.dimen.small_cyFace);
        mContents = new ArrayList<Content>();
    }

    public static TextUtils getInstance() {
        return mInstance;
    }

    /**
     * 替换文本中的表情
     * @param textView 若multiLayout存在且含图片，则隐藏textView
     * @param multiLayout 只支持图文分离
     */
    public void replaceFaceIfContain(String text, TextView textView, LinearLayout multiLayout) {
        replaceFaceIfContain(text, textView, multiLayout, m_cxFace, m_cyFace);
    }

    /**
     * 使用小型表情
     * @param textView 若multiLayout存在且含图片，则隐藏textView
     * @param multiLayout 只支持图文分离
     */
    public void replaceSmallFaceIfContain(String text, TextView textView, LinearLayout multiLayout) {
        replaceFaceIfContain(text, textView, multiLayout, mSmall_cxFace, mSmall_cyFace);
    }

    public void replaceFaceIfContain(String text, TextView textView, LinearLayout multiLayout, int cx, int cy) {
        List<Content> arrContent = mContents;
        StringBuffer sb = new StringBuffer(text);
        // sb is rewritten only when multiLayout is null, in which case each image becomes
        // placeholder text.
        boolean has = createViewIfContainPic(text, multiLayout, sb);
        // With a layout, image and text segments go into it and textView is hidden; when there is
        // no image, the layout is hidden instead. textView still receives the parsed text in both
        // cases.
        if (multiLayout != null) {
            if (has) {
                textView.setVisibility(View.GONE);
                multiLayout.setVisibility(View.VISIBLE);
            } else {
                multiLayout.setVisibility(View.GONE);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            // Without a layout, the text with placeholders substituted is what gets rendered.
            text = sb.toString();
        }
        QQUtils.createMsgContent(text, arrContent);
        SpannableStringBuilder strContent = getSpanStrBuilder(arrContent, cx, cy);
        textView.setText(strContent);
        arrContent.clear();
    }

    /**
     * 若不存在对应视图，则将图片内容变成占位字符串
     * @return 是否包含图片
     */
    public boolean createViewIfContainPic(String text, LinearLayout multiLayout, StringBuffer sb) {
        int index0 = 0;
        int length = text.length();
        boolean has = false;
        // Existing child views are removed so that repeated binds do not pile up.
        if (multiLayout != null)
            if (multiLayout.getChildCount() > 0)
                multiLayout.removeAllViews();

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Gravity flags are distinct bits, so adding them gives the same value as top|right.
        params.gravity = Gravity.TOP + Gravity.RIGHT;
        int margin = (int) AppApplication.getContext().getResources().getDimension(R.dimen.img_margin);
        params.topMargin = margin;
        params.bottomMargin = margin;
        while (index0 < length) {
            // Example: "hi[image]u[/image]yo" gives index1 2 and index2 10. The URL is characters
            // 9 to 10, because "[image]" is 7 long, and the segment ends at 18, because "[/image]"
            // is 8 long. An opening tag without a closing tag stops the scan and stays as text.
            int index1 = sb.indexOf("[image]", index0);
            if (index1 < 0) break;
            int index2 = sb.indexOf("[/image]", index1);
            if (index2 < 0) break;

            if (multiLayout == null) {
                String strContent = AppApplication.getContext().getString(R.string.pic);
                sb.replace(index1, index2 + 8, strContent);
                // Resumes the scan just after the inserted placeholder, because sb has been
                // shortened.
                index0 = index1 + strContent.length();
            } else {
                // Text before the image gets its own TextView; in the example, "hi" is added
                // before the ImageView.
                if (index1 > index0) {
                    String sub = sb.substring(index0, index1);
                    TextView text1 = getTextView(multiLayout.getContext());
                    text1.setText(sub);
                    multiLayout.addView(text1, params);
                }
                ImageView customImage = new ImageView(multiLayout.getContext());
                ImageLoader.getInstance().displayImage(sb.substring(index1 + 7, index2), customImage, options);
                multiLayout.addView(customImage, params);
                index0 = index2 + 8;
            }
            has = true;
        }
        // Trailing text after the last image, such as "yo" in the example, is added only when at
        // least one image was found.
        if (multiLayout != null && has && index0 < length) {
            String sub = sb.substring(index0);
            TextView text1 = getTextView(multiLayout.getContext());
            text1.setText(sub);
            multiLayout.addView(text1, params);
        }
        return has;
    }

    private TextView getTextView(Context mContext) {
        TextView text1 = new TextView(mContext);
        text1.setTextColor(mContext.getResources().getColor(R.color.black));
        text1.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimensionPixelSize(R.dimen.middle_font));
        return text1;
    }

    public SpannableStringBuilder getSpanStrBuilder(List<Content> arrContent,
                                                    int nWidth, int nHeight) {
        if (null == arrContent)
            return null;

        SpannableStringBuilder strBuilder = new SpannableStringBuilder();
        FaceInfo fi = null;
        Content content = null;

        for (int i = 0; i < arrContent.size(); i++) {
            content = (Content) arrContent.get(i);

            if (null == content) {
                continue;
            }

            // Text items are appended unchanged. Face items are drawn at the given size, falling
            // back to the face's tip text, or to nothing when the id is unknown. Other content
            // types are skipped.
            if (content.m_nType == ContentType.CONTENT_TYPE_TEXT) // text
            {
                strBuilder.append(content.m_strText);
            } else if (content.m_nType == ContentType.CONTENT_TYPE_FACE) // face
            {
                fi = m_faceList.getFaceInfoById(content.m_nFaceId);

                SpannableString faceStr = Util.getSysFace(AppApplication.getContext(),
                        fi, nWidth, nHeight);
                if (null != faceStr) {
                    strBuilder.append(faceStr);
                } else {
                    String str = "";
                    if (null != fi)
                        str = fi.m_strTip;

                    strBuilder.append(str);
                }
            }
        }

        return strBuilder;
    }

}
