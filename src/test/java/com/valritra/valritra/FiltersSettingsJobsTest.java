/*
 * Drives the filters and settings screens against the per-test service from ServiceTestBase. Each
 * test checks that a screen loads the account's stored values, writes edits back to that account
 * on Save, and sends a rejected session token to LoginActivity with an "Invalid session" toast.
 * Helpers find the pager's list pages by the tag format FragmentPagerAdapter uses. The loaded*
 * helpers block until asynchronous loading has filled the screen, so no assertion runs against an
 * empty form. Every test signs in first, because the screens and their save calls read
 * AppState.authToken.
 */
package com.valritra.valritra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v4.app.ListFragment;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.valritra.standin.StandInService;
import com.valritra.webservice.Country;
import com.valritra.webservice.Story;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

public class FiltersSettingsJobsTest extends ServiceTestBase {
    /**
     * Radio button ids for the five personalization levels, in the same order as LADDER: the
     * settings screen is expected to check LEVELS[i] when the account's level is LADDER[i].
     */
    private static final int[] LEVELS = { R.id.personalizationlevel1, R.id.personalizationlevel2,
            R.id.personalizationlevel3, R.id.personalizationlevel4, R.id.personalizationlevel5 };
    /**
     * Personalization values from 0.6 to 1.4 in steps of 0.2. Being doubles, they are compared
     * with a 1e-9 tolerance.
     */
    private static final double[] LADDER = { 0.6, 0.8, 1.0, 1.2, 1.4 };

    /**
     * Looks the account up on every call, so assertions see whatever the service holds for it
     * after a save.
     */
    private StandInService.Account alice() {
        return service.account("alice@example.com");
    }

    /**
     * Index 0 is the categories page and 1 the channels page, as the first test uses them.
     * findFragmentByTag returns null until that page has been created.
     */
    private ListFragment page(FiltersActivity activity, int index) {
        return (ListFragment) activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + index);
    }

    private SwitchCompat filterSwitch(FiltersActivity activity, int index, int position) {
        ListFragment fragment = page(activity, index);
        // Passing null as convertView makes the adapter build a new row, bound from its current
        // data for that position.
        View row = fragment.getListAdapter().getView(position, null, fragment.getListView());
        return (SwitchCompat) row.findViewById(R.id.filterSwitch);
    }

    private FiltersActivity loadedFilters() throws Exception {
        FiltersActivity filters = launch(FiltersActivity.class);
        // Both pages and both adapters must exist before a test reads or toggles any switch.
        waitFor(() -> page(filters, 0) != null && page(filters, 0).getListAdapter() != null
                && page(filters, 1) != null && page(filters, 1).getListAdapter() != null);
        return filters;
    }

    private SettingsActivity loadedSettings() throws Exception {
        SettingsActivity settings = launch(SettingsActivity.class);
        // A non-empty zip field is taken as the sign that the account's data is on the screen.
        waitFor(() -> ((TextView) settings.findViewById(R.id.zip)).getText().length() > 0);
        return settings;
    }

    @Test
    public void filtersListEverySwitchAndSaveBothListsThenThePlaylistLeavesThemOut() throws Exception {
        // With category 2 excluded, the Weather row at position 1 loads unchecked while the other
        // rows load checked.
        alice().excludedCategories.add(2);
        signIn(alice());
        FiltersActivity filters = loadedFilters();
        ListAdapter categories = page(filters, 0).getListAdapter();
        assertEquals(4, categories.getCount());
        assertEquals(4, page(filters, 1).getListAdapter().getCount());
        assertEquals("Weather", filterSwitch(filters, 0, 1).getText().toString());
        assertFalse(filterSwitch(filters, 0, 1).isChecked());
        assertTrue(filterSwitch(filters, 0, 0).isChecked());
        assertTrue(filterSwitch(filters, 1, 3).isChecked());

        // Re-enables Weather, then turns off category position 2 and channel position 3. After
        // Save the excluded sets are {3} and {4}, so position p maps to id p+1 in both lists (1 to
        // 2, 2 to 3, 3 to 4).
        filterSwitch(filters, 0, 1).setChecked(true);
        filterSwitch(filters, 0, 2).setChecked(false);
        filterSwitch(filters, 1, 3).setChecked(false);
        shadowOf(filters).clickMenuItem(R.id.menu_save);
        waitFor(filters::isFinishing);
        assertEquals(Collections.singleton(3), alice().excludedCategories);
        assertEquals(Collections.singleton(4), alice().excludedChannels);
        // Exactly one SetChannelFilters request is counted for this save.
        assertEquals(1, service.calls("SetChannelFilters"));

        // The player's playlist is fetched after the save, so no story in it may be in Sports or
        // on channel 4.
        launch(PlayerActivity.class);
        waitFor(() -> AppState.featuredVideos.size() > 0);
        for (Story story : AppState.featuredVideos)
            assertTrue(!"Sports".equals(story.category) && story.channel != 4);
    }

    @Test
    public void filtersSaveWithAnInvalidSessionGoesToSignIn() throws Exception {
        signIn(alice());
        FiltersActivity filters = loadedFilters();
        // A token the service never issued. The expected result is a redirect to LoginActivity
        // with the toast and no counted SetChannelFilters call.
        AppState.authToken = "not-issued";
        shadowOf(filters).clickMenuItem(R.id.menu_save);
        waitFor(() -> shadowOf(filters).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(filters).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Invalid session", ShadowToast.getTextOfLatestToast());
        assertEquals(0, service.calls("SetChannelFilters"));
    }

    @Test
    public void settingsLoadAndSaveLocallyAndOnTheService() throws Exception {
        signIn(alice());
        SettingsActivity settings = loadedSettings();
        // A progress dialog covers the countries, then another the user data, so Save waits for a filled form
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        // The latest dialog, the one over the user data, must already be dismissed once the zip is
        // filled.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // These are the values the service's test account starts with: United States, 94105,
        // notifications on and geolocation off.
        assertEquals("United States", ((Country) ((Spinner) settings.findViewById(R.id.country)).getSelectedItem()).countryName);
        assertEquals("94105", ((TextView) settings.findViewById(R.id.zip)).getText().toString());
        assertEquals("Alice", ((TextView) settings.findViewById(R.id.name)).getText().toString());
        assertFalse(((CheckBox) settings.findViewById(R.id.geolocation)).isChecked());
        assertTrue(((CheckBox) settings.findViewById(R.id.enablenotifications)).isChecked());

        ((CheckBox) settings.findViewById(R.id.enablenotifications)).setChecked(false);
        ((CheckBox) settings.findViewById(R.id.geolocation)).setChecked(true);
        ((EditText) settings.findViewById(R.id.zip)).setText("10001");
        ((EditText) settings.findViewById(R.id.name)).setText("Alice B");
        shadowOf(settings).clickMenuItem(R.id.menu_save);
        waitFor(settings::isFinishing);

        // The default of true makes this fail if the save never wrote false under
        // EnableNotifications in the local "settings" preferences.
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("EnableNotifications", true));
        // Postal code, name and geolocation are read back from the account, so the save must have
        // reached the service.
        assertEquals("10001", alice().postalCode);
        assertEquals("Alice B", alice().name);
        assertTrue(alice().geolocation);
        // Geolocation is also mirrored into the app-wide AppState flag.
        assertTrue(AppState.geolocationEnabled);
    }

    @Test
    public void personalizationLadderLoadsAndSavesEachLevel() throws Exception {
        signIn(alice());
        // Each pass sets the account to LADDER[i], reopens the screen, checks that LEVELS[i] is
        // selected, then saves the next level.
        for (int i = 0; i < LADDER.length; i++) {
            alice().personalizationLevel = LADDER[i];
            SettingsActivity settings = loadedSettings();
            RadioGroup group = (RadioGroup) settings.findViewById(R.id.personalizationlevel);
            assertEquals(LEVELS[i], group.getCheckedRadioButtonId());

            // Wraps around: at i = 4 the next index is (4 + 1) % 5 = 0, so 0.6 is saved after 1.4
            // and every level is both loaded and saved once.
            int next = (i + 1) % LADDER.length;
            group.check(LEVELS[next]);
            shadowOf(settings).clickMenuItem(R.id.menu_save);
            waitFor(settings::isFinishing);
            assertEquals(LADDER[next], alice().personalizationLevel, 1e-9);
        }
    }

    @Test
    public void settingsShowABadPostalCodeOnScreenAndSendOtherFailuresToSignIn() throws Exception {
        signIn(alice());
        SettingsActivity settings = loadedSettings();
        ((EditText) settings.findViewById(R.id.zip)).setText("ABCDE");
        shadowOf(settings).clickMenuItem(R.id.menu_save);
        waitFor(() -> "Invalid country/postal code combination".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(settings.isFinishing());
        assertNull(shadowOf(settings).getNextStartedActivity());
        assertEquals("94105", alice().postalCode);

        // The zip is still invalid, yet a bad token is expected to lead to LoginActivity, so the
        // session failure takes precedence.
        AppState.authToken = "not-issued";
        shadowOf(settings).clickMenuItem(R.id.menu_save);
        waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Invalid session", ShadowToast.getTextOfLatestToast());
    }
}
