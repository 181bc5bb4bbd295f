package rc.letshow.ui.liveroom.mount;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import rc.letshow.ui.R;

/**
 * The mount page shown when a mount list has loaded and is empty.
 */
public class MountEmptyFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mount_empty, container, false);
    }
}
