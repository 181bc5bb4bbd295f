/*
 * Pins the pure formatting helpers the screens use: digit grouping, nickname trimming, time
 * display and the singer-level badge lookup, including their empty, null and zero cases.
 */
package rc.letshow.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rc.letshow.ui.R;

/** The number, name and level rules that the lists, chat and room screens show. */
@RunWith(RobolectricTestRunner.class)
public class DisplayRulesTest {

    @Test
    public void numbersAreGroupedInThreesFromTheRight() {
        assertEquals("1,234,567", StringUtils.joinBycomma("1234567"));
        assertEquals("123", StringUtils.joinBycomma("123"));
        assertEquals("", StringUtils.joinBycomma(""));
    }

    @Test
    public void nicksLoseTheirDomainAndAreCut() {
        assertEquals("alice", StringUtils.subNickName("alice@account.example", 24));
        assertEquals("abc", StringUtils.subNickName("abcdef", 3));
        assertEquals("", StringUtils.subNickName(null, 24));
    }

    @Test
    public void onlineTimeIsMinutesAndSeconds() {
        // 3725 seconds is 62 minutes and 5 seconds, so minutes are not wrapped into hours.
        assertEquals("62:05", StringUtils.formatTime(3725));
        assertEquals("00:00", StringUtils.formatTime(0));
    }

    @Test
    public void singerLevelPicksItsBadgeByTens() {
        // Level 35 maps to the third badge and its next level to the fourth; 39 still gives the
        // third, in the small variant.
        assertEquals(R.drawable.a1_2x, new SingerCalculator(15).getDrawableId());
        assertEquals(R.drawable.a3_2x, new SingerCalculator(35).getDrawableId());
        assertEquals(R.drawable.a4_2x, new SingerCalculator(35).getNextLevelDrawble());
        assertEquals(R.drawable.a10_2x, new SingerCalculator(250).getDrawableId());
        assertEquals(R.drawable.a3_2x_s, new SingerCalculator(39).getSmallDrawableId());
    }
}
