/*
 * Writes a line for this phone's Build.MODEL into the server's phones.txt before MainActivity
 * starts. It then waits for the connect page to show that line's message in the second status
 * view, with the first status view showing the connect_usb_support string. Finally it checks that
 * OTGSupportPhoneManager reports stopping the preview. The line's fields are separated by '|': the
 * model, "set", "1", and the message to show.
 */
package com.zentatia.vpai.camera;

import static com.zentatia.vpai.CameraTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.widget.TextView;

import com.zentatia.vpai.MainActivity;
import com.zentatia.vpai.R;
import com.zentatia.vpai.ServerTestSupport;
import com.zentatia.vpai.util.OTGSupportPhoneManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.server.VendorServer;

@RunWith(RobolectricTestRunner.class)
public class PhoneCheckTest {
    @Test
    public void connectPageShowsWhatTheServerSaysOfThisPhone() throws Exception {
        VendorServer server = ServerTestSupport.startServer();
        // The file is written before the activity is built, so the phone check made during startup
        // finds this model.
        Files.write(new File(server.data(), "phones.txt").toPath(),
                (Build.MODEL + "|set|1|Turn on OTG in the phone's settings\n").getBytes(StandardCharsets.UTF_8));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        try {
            TextView hint = main.get().findViewById(R.id.connect_usb_status_2);
            waitFor("the phone check", 10, () -> "Turn on OTG in the phone's settings".contentEquals(hint.getText()) && hint.isShown());
            assertEquals(main.get().getString(R.string.connect_usb_support),
                    ((TextView) main.get().findViewById(R.id.connect_usb_status_1)).getText().toString());
            assertTrue(OTGSupportPhoneManager.instance().isStopPrevView());
        } finally {
            main.pause().stop().destroy();
            server.stop();
        }
    }
}
