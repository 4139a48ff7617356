/*
 * Robolectric tests of the settings screen reached from the menu activity. Each test opens the
 * menu, switches to settings and then works the controls. One test checks that the volume bar and
 * the two metronome switches are read back through UserSettings with the values just set. The
 * other checks that the contact entry starts an intent whose EXTRA_INTENT extra is an email send
 * with a log file attached.
 */
package com.calrozo.rhythms.Screens.Menu;

import static com.calrozo.rhythms.Screens.ScreenTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.SeekBar;

import androidx.appcompat.widget.SwitchCompat;

import com.calrozo.rhythms.R;
import com.calrozo.rhythms.UserSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    /**
     * Builds the menu activity through its whole lifecycle and taps the settings button. It
     * returns once the settings layout is in the view tree; waitFor runs the looper so the
     * fragment switch can complete.
     */
    private static MenuFragmentActivity openSettings() {
        MenuFragmentActivity menu = Robolectric.buildActivity(MenuFragmentActivity.class).setup().get();
        menu.findViewById(R.id.navigation_button_settings).performClick();
        waitFor(() -> menu.findViewById(R.id.settings_seek_bar_volume) != null);
        return menu;
    }

    @Test
    public void storesTheMetronomeSettingsWhereTheGameReadsThem() {
        MenuFragmentActivity menu = openSettings();
        ((SeekBar) menu.findViewById(R.id.settings_seek_bar_volume)).setProgress(40);
        ((SwitchCompat) menu.findViewById(R.id.settings_metronome_switch_live_mode)).setChecked(false);
        ((SwitchCompat) menu.findViewById(R.id.settings_metronome_switch_step_mode)).setChecked(true);

        // The values are read back with the activity as context right after the controls change,
        // with no save step in between, so the controls' listeners must write the settings
        // immediately.
        assertEquals(40, UserSettings.getMetronomeVolume(menu));
        assertFalse(UserSettings.isLiveModeMetronomeEnabled(menu));
        assertTrue(UserSettings.isStepModeMetronomeEnabled(menu));
    }

    @Test
    public void contactUsSendsAnEmailWithTheLogAttached() {
        MenuFragmentActivity menu = openSettings();
        menu.findViewById(R.id.settings_contact_us).performClick();

        // The started intent is only a wrapper; the send intent being checked is carried in its
        // EXTRA_INTENT extra.
        Intent email = shadowOf(menu).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("message/rfc822", email.getType());
        assertEquals("help@support.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        Uri log = email.getParcelableExtra(Intent.EXTRA_STREAM);
        assertNotNull("no log attached", log);
        // Only the end of the URI is checked, so its scheme, authority and folder may vary as long
        // as the file is log.txt.
        assertTrue(log.toString().endsWith("log.txt"));
    }
}
