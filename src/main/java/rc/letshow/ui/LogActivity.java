/*
 * Shows a log screen with back, upload and clear buttons. Views are looked up once into a Holder
 * and listeners are attached afterwards. The activity also implements the HTTP response handler,
 * whose callback shows a toast based on the result field.
 */
package rc.letshow.ui;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

import rc.letshow.common.task.HttpJsonTask;
import rc.letshow.util.ExceptionLogUtil;

public class LogActivity extends BaseActivity implements View.OnClickListener,
        HttpJsonTask.HttpResponseHandler {

    private Holder holder;

    @Override
    public void onActivityCreate( Bundle savedInstanceState ) {
        // requestFeature must run before any content is set, so it comes ahead of super and
        // setContentView.
        getWindow().requestFeature( Window.FEATURE_NO_TITLE );
        super.onActivityCreate( savedInstanceState );
        setContentView( R.layout.log_main );

        // bindView must come first: it creates holder, which bindListener dereferences.
        bindView();
        bindListener();
        bindData();

    }

    public void bindData(){

    }

    public void bindListener(){
        holder.backBtn.setOnClickListener(this);
        holder.uploadBtn.setOnClickListener(this);
        holder.clearBtn.setOnClickListener(this);
    }

    private void bindView(){
        holder = new Holder();
        holder.backBtn = (ImageButton)findViewById(R.id.btn_back);
        holder.log = (TextView)findViewById(R.id.logContent);
        holder.uploadBtn = (Button)findViewById(R.id.uploadBtn);
        holder.clearBtn = (Button)findViewById(R.id.clearBtn);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch ( id ){
            case  R.id.btn_back:
                LogActivity.this.finish();
                break;
            case R.id.uploadBtn:
                // Passes this activity, which also implements HttpJsonTask.HttpResponseHandler, to
                // the upload helper.
                ExceptionLogUtil.uploadLogToServer(this);
                break;
            case R.id.clearBtn:
                // Only empties the shown text; this branch touches no stored log.
                holder.log.setText("");
                break;
        }
    }

    @Override
    public void onHttpTaskResponse( int taskName, int retCode, JSONObject object ) {
        try {
            // A result of 0 logs and toasts success. A missing or non-integer result throws
            // JSONException and shows the failure toast. Any other number shows nothing.
            if ( object.getInt("result") == 0 ) {
                ExceptionLogUtil.log("数据上报成功");
                Toast.makeText(this, "日志上报成功", Toast.LENGTH_SHORT).show();
            }
        } catch ( JSONException e ) {
            Toast.makeText(this, "运行日志上传失败", Toast.LENGTH_SHORT).show();
            ExceptionLogUtil.logException(e);
        }
    }

    /**
     * Keeps the four views found in bindView, so click handling does not look them up again.
     */
    class Holder {
        public ImageButton backBtn;
        public TextView log;
        public Button uploadBtn;
        public Button clearBtn;
    }

    @Override
    protected boolean isNeedLogin() {
        return false;
    }

}
