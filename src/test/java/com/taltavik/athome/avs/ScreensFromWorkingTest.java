/*
 * Reaches More, Change and the upgrade prompt the way a user would: through the Working screen
 * driven by WorkingRig. Started intents are taken from the application one at a time and checked
 * against the expected screen, then built into real activities. The update check reads its server
 * address from the "avs.update.server" system property. setUp points it at an address with nothing
 * listening, and one test replaces it with a local UpdateServer before Working starts.
 */
package com.taltavik.athome.avs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.taltavik.athome.avs.ui.activity.ChangeActivity;
import com.taltavik.athome.avs.ui.activity.MoreActivity;
import com.vendor.update.UpdateServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The More screens and the upgrade check as the app reaches them: from Working. */
@RunWith(RobolectricTestRunner.class)
public class ScreensFromWorkingTest {
    /**
     * WorkingRig is created once per test instance, and tearDown stops it.
     */
    private final WorkingRig rig = new WorkingRig();
    private UpdateServer server;

    @Before
    public void setUp() {
        WorkingRig.phone();
        // no update server answers here
        System.setProperty("avs.update.server", "http://127.0.0.1:9/athomeversion/");
    }

    /**
     * Clears the property and stops any local server, so an address or open server never carries
     * over into the next test.
     */
    @After
    public void tearDown() throws Exception {
        rig.stop();
        System.clearProperty("avs.update.server");
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Takes the next intent started from the application, checks that it targets the expected
     * activity, and returns it so the caller can build that activity from it.
     */
    private static Intent next(Class<?> expected) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * After names are changed on the Change screen, Working shows them: the device name with a " :
     * " prefix, the user name, and a masked password.
     */
    @Test
    public void newNamesFromMoreShowOnWorking() {
        rig.start();
        rig.tap(R.id.back);
        MoreActivity more = Robolectric.buildActivity(MoreActivity.class, next(MoreActivity.class)).setup().get();
        more.findViewById(R.id.cp_view).performClick();
        ChangeActivity change = Robolectric.buildActivity(ChangeActivity.class, next(ChangeActivity.class)).setup().get();
        ((EditText) change.findViewById(R.id.athome_servername)).setText("Garage");
        ((EditText) change.findViewById(R.id.athome_user_name)).setText("bob");
        ((EditText) change.findViewById(R.id.athome_user_pass)).setText("abc123");
        ((EditText) change.findViewById(R.id.athome_user_pass_again)).setText("abc123");
        change.findViewById(R.id.opt).performClick();
        // Gives Working time to pick up the change before its labels are read.
        WorkingRig.idle(100);

        assertEquals(" : Garage", rig.text(R.id.dev_name));
        assertEquals("bob", rig.text(R.id.athome_user_name));
        assertEquals("******", rig.text(R.id.athome_user_pass)); // a password the user set is masked
    }

    /**
     * Working asks the update server when it starts and shows the offered release's description in
     * a dialog.
     */
    @Test
    public void workingOffersTheUpgradeWhenItStarts() throws Exception {
        server = new UpdateServer("1.1", "1.0", "Faster video", new byte[]{1}).start(0);
        // The property must point at the local server before rig.start(), because the address is
        // read when Working runs its check.
        System.setProperty("avs.update.server", server.baseUrl());
        rig.start();
        AlertDialog dialog = null;
        // The answer arrives asynchronously. The loop runs posted main-thread work and sleeps 10
        // ms between looks, giving up after 500 tries (about 5 seconds).
        for (int i = 0; i < 500 && dialog == null; i++) {
            ShadowLooper.idleMainLooper();
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            // Only a dialog that is showing counts, so a dialog that was created but already
            // dismissed does not end the wait.
            dialog = latest != null && latest.isShowing() ? latest : null;
            Thread.sleep(10);
        }
        assertNotNull(dialog);
        assertEquals("Faster video", shadowOf(dialog).getMessage().toString());
    }
}
