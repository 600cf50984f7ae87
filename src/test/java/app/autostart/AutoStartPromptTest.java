/*
 * Tests the auto-start permission prompt that PushManager.checkAutoStart shows, on a Robolectric
 * activity whose device brand and installed packages each test sets. The check helper clears the
 * last recorded dialog, runs the check and returns whatever dialog it showed, so a null result
 * means no prompt. The allow helper taps the positive button and returns the activity that tap
 * launched. Together the tests cover the maker screen that opens, the brands and missing packages
 * that stop the prompt, the one-day interval kept in shared preferences, and the settings action
 * used when the maker screen can't be launched.
 */
package app.autostart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

import app.device.DateUtils;
import app.notify.api.PushManager;

/** PushManager.checkAutoStart as the app calls it, on the makers AutoStartManager knows. */
@RunWith(RobolectricTestRunner.class)
public class AutoStartPromptTest {

    private Activity host;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // setup() drives the activity through create, start and resume, so it is a live host that
        // can show dialogs and start activities.
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // Same preferences file and mode (0 is MODE_PRIVATE) that the prompt writes its last-shown
        // time to, so tests can read and preset it.
        prefs = host.getSharedPreferences("WelmeTix", 0);
    }

    /**
     * Registers a bare package with the shadow package manager, so lookups for that package name
     * succeed for the code under test.
     */
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(host.getPackageManager()).installPackage(info);
    }

    /** The dialog this check showed, or null. */
    private AlertDialog check() {
        // Without this reset, a dialog from an earlier check would still be the latest one, and a
        // check that shows nothing would not return null.
        ShadowAlertDialog.reset();
        PushManager.getInstance(host).checkAutoStart(host);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private Intent allow(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs whatever the click posted to the main thread before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(host).getNextStartedActivity();
    }

    @Test
    public void xiaomiPromptOpensTheAutoStartSettings() {
        ShadowBuild.setBrand("Xiaomi");
        install("com.miui.securitycenter");
        AlertDialog dialog = check();
        assertTrue(dialog.isShowing());
        assertEquals("Need Permission", shadowOf(dialog).getTitle().toString());
        assertEquals("Allow Investor App to auto-start in Settings, so its notifications reach you.", shadowOf(dialog).getMessage().toString());
        assertEquals("Allow", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Deny", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        // Showing the prompt records when it was shown, which is the value the interval test
        // presets.
        assertTrue(prefs.contains("nvLastADShownTime"));
        // Tapping Allow starts the security center's auto-start screen by its explicit component.
        assertEquals(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
                allow(dialog).getComponent());
    }

    @Test
    public void promptIsHeldBackByMakerAppAndInterval() {
        ShadowBuild.setBrand("google");
        // A brand outside the known makers never prompts.
        assertNull(check());
        ShadowBuild.setBrand("xiaomi");
        // A known brand still doesn't prompt until its maker's package is installed, which the
        // next line adds.
        assertNull(check()); // no MIUI security center installed
        install("com.miui.securitycenter");
        // nv_showDialogAfterLastAlertShown is a day: shown an hour ago holds it back, a day ago lets it show.
        prefs.edit().putString("nvLastADShownTime", DateUtils.formatNowPlusHours("-1")).commit();
        // Shown an hour ago is inside the day, so no dialog; the next line moves it to 25 hours
        // ago, one hour past the day, and the dialog shows.
        assertNull(check());
        prefs.edit().putString("nvLastADShownTime", DateUtils.formatNowPlusHours("-25")).commit();
        assertTrue(check().isShowing());
    }

    @Test
    public void onePlusFallbackOpensTheBackgroundOptimizeSettings() throws Exception {
        // A Nokia brand falls through to the OnePlus check; its chain-launch screen is missing here.
        ShadowBuild.setBrand("nokia");
        // The OnePlus check is keyed on this package being installed, even though the brand set
        // above is a different one.
        install("com.oneplus.security");
        ComponentName settings = new ComponentName("com.android.settings", "com.android.settings.BackgroundOptimize");
        IntentFilter filter = new IntentFilter("com.android.settings.action.BACKGROUND_OPTIMIZE");
        // Implicit activity starts resolve only through filters that carry CATEGORY_DEFAULT, so
        // the settings screen needs it to be found.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(host.getPackageManager()).addActivityIfNotPresent(settings);
        shadowOf(host.getPackageManager()).addIntentFilterForActivity(settings, filter);
        // With activity checking on, starting an intent that no activity resolves throws, so the
        // missing chain-launch screen fails and the code falls back to the action below.
        shadowOf(host.getApplication()).checkActivities(true);
        // The launched intent is identified by its action, not by a component.
        assertEquals("com.android.settings.action.BACKGROUND_OPTIMIZE", allow(check()).getAction());
    }
}
