/*
 * Runs the DVR live view on the intent ChannelViewActivityTest.openChannelFromEvent yields, so the
 * device and channels come through home and the channel screen. An audio listener on the shared
 * CameraDevice records which channel sound arrives on. The test then waits for both video and
 * audio of channel 2.
 */
package com.tutk.kalay;

import static com.tutk.kalay.ChannelViewActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.ruidemi.xgafcm.R;
import com.tutk.IOTC.VideoMonitor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The live view of one DVR channel, started by the channel screen for a DVR's notification. */
@RunWith(RobolectricTestRunner.class)
public class DvrLiveViewNewActivityTest {

    @After
    public void tearDown() {
        // Shares the channel test's cleanup, since both tests start devices through the same
        // static lists.
        ChannelViewActivityTest.cleanUp();
    }

    @Test
    public void showsAndPlaysTheChannelItWasOpenedOnAndBackReturns() throws Exception {
        Intent intent = ChannelViewActivityTest.openChannelFromEvent();
        final int[] heard = {-1};
        // Starts at -1 and becomes 2 only once audio output from channel 2 arrives.
        InitCamActivity.cameraDevices.get(0).setAudioOutputListener((pcm, length, avChannel) -> heard[0] = avChannel);
        DvrLiveViewNewActivity a = Robolectric.buildActivity(DvrLiveViewNewActivity.class, intent).setup().get();
        VideoMonitor monitor = a.findViewById(R.id.monitor);
        waitFor(() -> monitor.getVideoWidth() > 0 && heard[0] == 2);
        // The title is the device nickname Cam followed by CH3, the name stored at index 2.
        assertEquals("Cam CH3", ((TextView) a.findViewById(R.id.txt_channel_title)).getText().toString());

        a.onBackPressed();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }
}
