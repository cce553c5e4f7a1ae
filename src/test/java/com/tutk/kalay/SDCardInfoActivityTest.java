/*
 * Tests the SD card screen, reached from the device settings row, with the camera, start, started,
 * until and click helpers from SettingsTestBase. One test reads the card on the BELL camera,
 * confirms a format, and follows the loading overlay, the success icon and the query that comes
 * after. The other covers a camera that never answers: it toasts that the card can't be read,
 * refuses a format without a dialog, and lets a format on a disconnected camera time out.
 */
package com.tutk.kalay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.ruidemi.xgafcm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SDCardInfoActivityTest extends SettingsTestBase {

    /** Opened from the settings screen's SD card row, as the user does. */
    private SDCardInfoActivity open() {
        // The screen is taken from whatever activity the settings row started, so the row's wiring
        // is tested too.
        EditDeviceActivity edit = start(EditDeviceActivity.class, liveViewIntent(EditDeviceActivity.class));
        edit.findViewById(R.id.layout_format).performClick();
        return start(SDCardInfoActivity.class, started(edit, SDCardInfoActivity.class));
    }

    @Test
    public void showsTheCardAndFormatsItThenQueriesAgain() throws Exception {
        // The first arguments to camera() are BELL and 1.
        camera(BELL, 1); // formatting wipes the recordings: not the camera the playback tests play
        SDCardInfoActivity a = open();
        TextView total = a.findViewById(R.id.txtTotalCapacity), free = a.findViewById(R.id.txtFree);
        until(() -> total.getText().toString().endsWith("%"));
        assertEquals("100%", total.getText().toString());
        a.findViewById(R.id.layout_format_sdcard).performClick();
        click(ShadowDialog.getLatestDialog(), R.id.btn_format);
        // Confirming shows the loading overlay at once, before any reply arrives.
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_sdcard_loading).getVisibility());
        until(() -> a.findViewById(R.id.img_status).getVisibility() == View.VISIBLE);
        assertEquals(R.drawable.ic_success, shadowOf(((android.widget.ImageView) a.findViewById(R.id.img_status)).getDrawable()).getCreatedFromResId());
        // After formatting, the screen queries the card again; free space reads 100% before the
        // overlay goes.
        until(() -> "100%".equals(free.getText().toString()), 100);
        until(() -> a.findViewById(R.id.layout_sdcard_loading).getVisibility() == View.GONE, 500);
    }

    @Test
    public void noAnswerMeansNoCardSoFormatIsRefusedAndAFormatWithoutReplyTimesOut() throws Exception {
        camera(OFFLINE, 0);
        SDCardInfoActivity a = open();
        until(() -> ShadowToast.getLatestToast() != null, 20000);
        assertEquals(app.getString(R.string.txt_Cannot_obtain_SDCard), ShadowToast.getTextOfLatestToast());
        // Resets the recorded dialogs, so the null check below sees only a dialog the format tap
        // might open.
        ShadowDialog.reset();
        a.findViewById(R.id.layout_format_sdcard).performClick();
        assertEquals(app.getString(R.string.txtNoSDCard), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        tearDownCameras();
        camera(BELL, 1);
        SDCardInfoActivity b = open();
        until(() -> ((TextView) b.findViewById(R.id.txtFree)).getText().toString().endsWith("%"));
        // Disconnected after the card was read, so the format request gets no reply and ends in
        // the timeout toast with the overlay hidden.
        cam.TK_disconnect();
        b.findViewById(R.id.layout_format_sdcard).performClick();
        click(ShadowDialog.getLatestDialog(), R.id.btn_format);
        until(() -> app.getString(R.string.txtTimeout).equals(ShadowToast.getTextOfLatestToast()), 20000);
        assertEquals(View.GONE, b.findViewById(R.id.layout_sdcard_loading).getVisibility());
    }
}
