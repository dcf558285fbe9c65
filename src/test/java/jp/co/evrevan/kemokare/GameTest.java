package jp.co.evrevan.kemokare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;

import java.util.Map;

import jp.co.evrevan.utility.R;
import jp.co.evrevan.utility.ore_library.WebViewActivity;

/** Jobs 2-4: the game screen, its tabs and its menu. */
public class GameTest extends BehindCheck {

    @Test
    public void startPageLoadsWithAccessHeadersAndFiveTabs() {
        WebViewActivity game = startGame();
        Map<String, String> headers = startHeaders;
        assertEquals("1", headers.get("X-Evrevan"));
        assertFalse(headers.get("X-Evrevan-header").isEmpty());
        LinearLayout tabs = game.findViewById(R.id.tabLayout);
        assertEquals(5, tabs.getChildCount());
        assertTrue(tabs.getChildAt(0).getLayoutParams().height > 0);
    }
}
