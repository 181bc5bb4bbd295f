package rc.letshow.ui.fragments;

/**
 * The rich ranking of the week; see DayTopFragment.
 */
public class WeekTopFragment extends DayTopFragment {

    public static final String TAG = "WeekTopFragment";

    @Override
    protected String getRankKey() {
        return "richWeekList";
    }
}
