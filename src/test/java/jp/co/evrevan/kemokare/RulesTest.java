/*
 * Checks three helper rules directly, without the game screen: the order Version.compare gives,
 * ImageType's header-byte checks, and the shown/hidden callbacks of
 * DetectionKeyboardRelativeLayout. The layout's callbacks are driven by measure passes at a fixed
 * 500 px width and collected as strings in order.
 */
package jp.co.evrevan.kemokare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import jp.co.evrevan.utility.application.Version;
import jp.co.evrevan.utility.image.ImageType;
import jp.co.evrevan.utility.view.DetectionKeyboardRelativeLayout;

/** The rules the jobs rest on: version order (updates), image types (saving), keyboard (tabs). */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void versionCompare() {
        // Parts compare as numbers, not text: 10 beats 9, and a missing part counts as 0, so 1.2
        // equals 1.2.0 and 2 beats 1.9.9.
        assertEquals(Version.COMPARE.GREATER, Version.compare("1.10.0", "1.9.9"));
        assertEquals(Version.COMPARE.LESS, Version.compare("1.0.0", "1.0.1"));
        assertEquals(Version.COMPARE.EQUAL, Version.compare("1.2", "1.2.0"));
        assertEquals(Version.COMPARE.GREATER, Version.compare("2", "1.9.9"));
    }

    @Test
    public void imageTypeFromHeaderBytes() {
        // The arrays hold all eight PNG signature bytes, the two JPEG start bytes, and GIF89a's
        // six bytes, each padded with zeros to eight bytes.
        byte[] png = {(byte) 0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a};
        byte[] jpg = {(byte) 0xff, (byte) 0xd8, 0, 0, 0, 0, 0, 0};
        byte[] gif = {0x47, 0x49, 0x46, 0x38, 0x39, 0x61, 0, 0};
        assertTrue(ImageType.isPng(png) && !ImageType.isJpg(png) && !ImageType.isGif(png));
        assertTrue(ImageType.isJpg(jpg) && !ImageType.isPng(jpg) && !ImageType.isGif(jpg));
        assertTrue(ImageType.isGif(gif) && !ImageType.isPng(gif) && !ImageType.isJpg(gif));
        // The two JPEG bytes alone fail isJpg even though they match.
        assertFalse(ImageType.isJpg(new byte[]{(byte) 0xff, (byte) 0xd8}));
        // Changing only the last byte breaks the PNG check, so all eight bytes are compared.
        png[7] = 0;
        assertFalse(ImageType.isPng(png));
    }

    @Test
    public void keyboardThresholds() {
        List<String> told = new ArrayList<String>();
        DetectionKeyboardRelativeLayout layout = new DetectionKeyboardRelativeLayout(RuntimeEnvironment.getApplication());
        layout.setKeyboardListener(new DetectionKeyboardRelativeLayout.KeyboardListener() {
            public void onKeyboardShown() { told.add("shown"); }
            public void onKeyboardHidden() { told.add("hidden"); }
        });
        measure(layout, 1000);
        // The first measure and layout at 1000 px set the reference height.
        layout.layout(0, 0, 500, 1000);
        // A drop to 900 (100 px) reports nothing, while 899 (101 px) reports shown.
        measure(layout, 900);
        assertTrue("100 px is no keyboard", told.isEmpty());
        measure(layout, 899);
        assertEquals("[shown]", told.toString());
        // After a layout at 600, a measure of 950 reports nothing; only returning to 1000 reports
        // hidden.
        layout.layout(0, 0, 500, 600);
        measure(layout, 950);
        assertEquals("back to another height", "[shown]", told.toString());
        measure(layout, 1000);
        assertEquals("[shown, hidden]", told.toString());
    }

    private static void measure(View v, int height) {
        // requestLayout makes each measure call run even for specs the view has already seen.
        v.requestLayout();
        v.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
    }
}
