/*
 * Opens the two wxapi entry screens by their full class names, resolved through the manifest as
 * the system would do. It checks that both finish immediately and that the pay screen leaves
 * RESULT_CANCELED.
 */
package org.cyrovio.bjtyzhapp.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WeChatScreensTest {

    /** Opens the screen WeChat names, as the system does: resolved through the manifest. */
    Activity open(String className) throws Exception {
        Intent intent = new Intent().setClassName("org.cyrovio.bjtyzhapp", className);
        // resolveActivity gives null for an undeclared screen, and this line then throws. The
        // assert on the next line checks that the manifest entry names exactly this class.
        String resolved = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        assertEquals(className, resolved);
        return Robolectric.buildActivity(Class.forName(resolved).asSubclass(Activity.class), intent).setup().get();
    }

    @Test
    public void entryScreenOpensByItsFixedNameAndFinishes() throws Exception {
        assertTrue(open("org.cyrovio.bjtyzhapp.wxapi.WXEntryActivity").isFinishing());
    }

    @Test
    public void payScreenOpensByItsFixedNameAndAnswersUnpaid() throws Exception {
        Activity screen = open("org.cyrovio.bjtyzhapp.wxapi.WXPayEntryActivity");
        assertTrue(screen.isFinishing());
        // RESULT_CANCELED is what the screen reports, since no payment ever happens here.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }
}
