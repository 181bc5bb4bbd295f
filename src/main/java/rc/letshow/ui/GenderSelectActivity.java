/*
 * Offers two gender choices and returns the tapped one to the calling activity as an int extra
 * under GENDER_KEY, finishing right after the tap.
 */
package rc.letshow.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

public class GenderSelectActivity extends BaseActivity {

    public static final String GENDER_KEY = "GENDER";

    // 1 = man, 0 = woman
    private int selectedGender_ = 0;

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_gender_select);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void onSelect(View v){
        switch(v.getId()) {
            case R.id.man:
                selectedGender_ = 1;

                break;
            case R.id.woman:
                selectedGender_ = 0;
                break;
        }

        Intent i = new Intent();
        i.putExtra(GENDER_KEY, selectedGender_);
        // RESULT_OK is set on every tap; leaving with back sets no result here, so the caller gets
        // the platform's default cancelled result.
        setResult(Activity.RESULT_OK, i);

        finish();
    }

    @Override
    protected boolean isNeedLogin() {
        return false;
    }
}
