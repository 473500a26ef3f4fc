/*
 * Checks the screen that renames the device and changes the user name and password, all held on
 * the shared Streamer singleton. Before each test the singleton gets known values and a fresh
 * screen is built, so every test starts from the same prefilled form. The fill helper types all
 * four fields and presses the confirm button. The tests then look at the Streamer, the
 * preferences, broadcasts and toasts to see whether the change was accepted.
 */
package com.taltavik.athome.avs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.taltavik.athome.avs.ui.activity.ChangeActivity;
import com.taltavik.rvs.streamer.Streamer;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensChangeTest {

    /**
     * Streamer.getStreamer() returns one shared instance, so values set by one test stay there for
     * the next. start() resets them for that reason.
     */
    private final Streamer streamer = Streamer.getStreamer();
    private ChangeActivity screen;

    @Before
    public void start() {
        // The values are set before the activity is built, because the screen fills its fields
        // from the Streamer during setup.
        streamer.setDeviceName("android1234");
        streamer.setUserNameAndPwd("user321", "654321");
        screen = Robolectric.buildActivity(ChangeActivity.class).setup().get();
    }

    /**
     * Fills in the device name, user name, password and the repeated password, then presses opt,
     * so each call is one full attempt to submit.
     */
    private void fill(String device, String user, String password, String again) {
        ((EditText) screen.findViewById(R.id.athome_servername)).setText(device);
        ((EditText) screen.findViewById(R.id.athome_user_name)).setText(user);
        ((EditText) screen.findViewById(R.id.athome_user_pass)).setText(password);
        ((EditText) screen.findViewById(R.id.athome_user_pass_again)).setText(again);
        screen.findViewById(R.id.opt).performClick();
    }

    /**
     * A valid submission writes the new names to the Streamer, sets "userPassChanged", broadcasts
     * the change_userinfo action, shows the success toast and closes the screen.
     */
    @Test
    public void savesTheNewNamesToTheStreamerAndTellsWorking() {
        assertEquals("android1234", ((EditText) screen.findViewById(R.id.athome_servername)).getText().toString());
        assertEquals("user321", ((EditText) screen.findViewById(R.id.athome_user_name)).getText().toString());
        // The repeat-password field is also prefilled with the current password, so leaving the
        // form alone would resubmit the old password.
        assertEquals("654321", ((EditText) screen.findViewById(R.id.athome_user_pass_again)).getText().toString());

        fill("Garage", "bob", "abc123", "abc123");
        assertEquals("Garage", streamer.getDeviceName());
        assertArrayEquals(new String[]{"bob", "abc123"}, streamer.getUserNameAndPwd());
        assertTrue(screen.getSharedPreferences("athome_avs", 0).getBoolean("userPassChanged", false));
        List<Intent> sent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Only the newest broadcast is checked, because the application keeps every broadcast sent
        // during the test.
        assertEquals("com.taltavik.android.intent.change_userinfo", sent.get(sent.size() - 1).getAction());
        assertEquals(screen.getString(R.string.change_successful), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    /**
     * Each row of inputs is paired with the toast expected at the same index. Every row is
     * refused, so the Streamer keeps the values from start() and the screen never finishes.
     */
    @Test
    public void refusesBadInputAndKeepsTheOldValues() {
        // Going row by row: "abc123" against "abc124" do not match; both passwords are empty;
        // "ab12" has only 4 characters; "abcdefg" is all letters and "1234567" is all digits; "My
        // garage" has a space.
        int[] expected = {R.string.psw_not_same, R.string.psw_is_empty, R.string.psw_is_short,
                R.string.psw_is_simple, R.string.psw_is_simple, R.string.invalid_device_name};
        String[][] inputs = {{"Garage", "abc123", "abc124"}, {"Garage", "", ""}, {"Garage", "ab12", "ab12"},
                {"Garage", "abcdefg", "abcdefg"}, {"Garage", "1234567", "1234567"}, {"My garage", "abc123", "abc123"}};
        for (int i = 0; i < inputs.length; i++) {
            fill(inputs[i][0], "bob", inputs[i][1], inputs[i][2]);
            assertEquals(screen.getString(expected[i]), ShadowToast.getTextOfLatestToast());
        }
        // Six refusals in a row leave the device name and credentials unchanged, so no refused
        // attempt wrote anything part-way.
        assertEquals("android1234", streamer.getDeviceName());
        assertArrayEquals(new String[]{"user321", "654321"}, streamer.getUserNameAndPwd());
        assertFalse(screen.isFinishing());
    }
}
