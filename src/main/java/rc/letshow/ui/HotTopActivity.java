/*
 * Shows three ranking tabs, day, week and month, by swapping fragments into a shared container.
 * The TabHost only supplies the tab strip, since each tab's content is a DummyTabContent. The
 * change listener attaches the real fragment, found or created by tag, into R.id.realtabcontent.
 */
package rc.letshow.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.TabHost;

import rc.letshow.ui.fragments.DayTopFragment;
import rc.letshow.ui.fragments.DummyTabContent;
import rc.letshow.ui.fragments.WeekTopFragment;

public class HotTopActivity extends BaseActivity {
    private TabHost mTabHost;
    TabHost tHost;         //选项卡的总容器

    @Override
    public void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        setContentView(R.layout.hot_top);

        tHost = (TabHost) findViewById(android.R.id.tabhost);
        tHost.setup();

        // All three fragments are detached before the chosen one is attached, so only one is
        // shown. A fragment is created and added on the first visit to its tab and reattached on
        // later visits. Any tab id other than day or week falls to the month branch.
        final TabHost.OnTabChangeListener tabChangeListener = new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                FragmentManager fm = getSupportFragmentManager();
                DayTopFragment dayFragment = (DayTopFragment) fm.findFragmentByTag("day");
                WeekTopFragment weekFragment = (WeekTopFragment) fm.findFragmentByTag("week");
                WeekTopFragment monthFragment = (WeekTopFragment) fm.findFragmentByTag("month");

                FragmentTransaction ft = fm.beginTransaction();


                if (dayFragment != null) ft.detach(dayFragment);
                if (weekFragment != null) ft.detach(weekFragment);
                if (monthFragment != null) ft.detach(monthFragment);

                if (tabId.equalsIgnoreCase("day")) {
                    if (dayFragment == null) {
                        ft.add(R.id.realtabcontent, new DayTopFragment(), "day");
                    } else {
                        ft.attach(dayFragment);
                    }
                } else if (tabId.equalsIgnoreCase("week")) {
                    if (weekFragment == null) {
                        ft.add(R.id.realtabcontent, new WeekTopFragment(), "week");
                    } else {
                        ft.attach(weekFragment);
                    }
                } else {
                    if (monthFragment == null) {
                        // The month tab uses WeekTopFragment under its own tag, month, so it is a
                        // separate instance from the week tab.
                        ft.add(R.id.realtabcontent, new WeekTopFragment(), "month");
                    } else {
                        ft.attach(monthFragment);
                    }
                }

                ft.commit();
            }
        };

        // The listener is set before the first addTab, so the selection of the first tab as it is
        // added already runs the listener and shows the day fragment.
        tHost.setOnTabChangedListener(tabChangeListener);
        TabHost.TabSpec tSpecAndroid = tHost.newTabSpec("day");
        tSpecAndroid.setContent(new DummyTabContent(getBaseContext()));
        tHost.addTab(tSpecAndroid);

        //这里是第二个Tab
        TabHost.TabSpec tSpecApple = tHost.newTabSpec("week");
        tSpecApple.setContent(new DummyTabContent(getBaseContext()));
        tHost.addTab(tSpecApple);

        TabHost.TabSpec tSpecMonth = tHost.newTabSpec("month");
        tSpecMonth.setContent(new DummyTabContent(getBaseContext()));
        tHost.addTab(tSpecMonth);

    }
}
