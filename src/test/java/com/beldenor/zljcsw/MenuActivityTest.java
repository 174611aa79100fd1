/*
 * Robolectric tests drive the menu screen the way a launcher would, then check what it writes to
 * the "cfg" preferences, the dialogs and toasts it shows and the intents it starts. Each test
 * begins with launch(), which also confirms that the package's launch intent resolves to
 * MenuActivity. The consent dialog appears on every launch until "privacy_agreed" is stored. The
 * current line is kept under "primary", and assertOpens reads the next started intent to check the
 * web screen's URL and line extra.
 */
package com.beldenor.zljcsw;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is the same "cfg" store the activity reads and writes; mode 0 is private mode.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("cfg", 0);

    /** Starts the menu as the launcher does: through the package's launch intent. */
    private MenuActivity launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // A manifest change that moves the launcher entry away from MenuActivity fails here,
        // before any screen checks.
        assertEquals(MenuActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(MenuActivity.class, launch).setup().get();
    }

    private static String text(MenuActivity menu, int id) {
        return ((TextView) menu.findViewById(id)).getText().toString();
    }

    /**
     * Each call consumes one started intent, so repeated clicks must each be followed by one
     * check.
     */
    private static void assertOpens(MenuActivity menu, String url, int line) {
        Intent i = shadowOf(menu).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(url, i.getDataString());
        assertEquals(line, i.getIntExtra("primary", -1));
    }

    @Test
    public void launchShowsMenuAndResetsLine() {
        prefs.edit().putInt("primary", 1).commit();
        MenuActivity menu = launch();

        assertEquals(0, prefs.getInt("primary", -1));
        assertEquals("线路 1", text(menu, R.id.btnLine));
        CharSequence sub = ((TextView) menu.findViewById(R.id.subCssjy)).getText();
        // The subtitle comes from markup: no raw tag characters may remain, and at least one span
        // must exist.
        assertFalse(sub.toString().contains("<"));
        assertTrue(((Spanned) sub).getSpans(0, sub.length(), Object.class).length > 0);
        assertEquals("质量监测信息交互V1.0.0", text(menu, R.id.txtVersion));
        // The expected year is read from the calendar when the test runs, so the check stays
        // correct in any year.
        assertTrue(text(menu, R.id.txtCopyright).contains("© " + Calendar.getInstance().get(Calendar.YEAR) + " "));
    }

    @Test
    public void agreeingStoresConsentAndBackCannotDismiss() {
        launch();
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("隐私政策提示", shadowOf(dlg).getTitle());
        // A back press must leave the consent dialog open, so consent cannot be skipped by backing
        // out of it.
        dlg.onBackPressed();
        assertTrue(dlg.isShowing());

        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Work posted by the click runs here, before the preference is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getBoolean("privacy_agreed", false));
        launch();
        // The second launch adds no dialog: the only one shown is still the dialog from the first
        // launch.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void decliningExitsAndAsksAgain() {
        MenuActivity menu = launch();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(menu.isFinishing());
        assertFalse(prefs.contains("privacy_agreed"));
        launch();
        // Nothing was stored, so each of the two launches showed the consent dialog.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void privacyLinkInConsentOpensLineOnePolicy() {
        MenuActivity menu = launch();
        menu.findViewById(R.id.btnLine).performClick();
        TextView msg = ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message);
        assertTrue(msg.getMovementMethod() instanceof LinkMovementMethod);
        Spanned text = (Spanned) msg.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        // The first clickable span must cover exactly the 《隐私政策》 text.
        assertEquals("《隐私政策》", text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());

        links[0].onClick(msg);
        assertOpens(menu, "https://line-one.example/Help/Privacy.html", 0);
    }

    @Test
    public void lineButtonSwitchesAndWraps() {
        MenuActivity menu = launch();
        menu.findViewById(R.id.btnLine).performClick();
        assertEquals("线路 2", text(menu, R.id.btnLine));
        assertEquals("已切换：line-two.example", ShadowToast.getTextOfLatestToast());
        // Two lines wrap: index 0 goes to 1, and the next click goes back to 0.
        assertEquals(1, prefs.getInt("primary", -1));

        menu.findViewById(R.id.btnLine).performClick();
        assertEquals("线路 1", text(menu, R.id.btnLine));
        assertEquals(0, prefs.getInt("primary", -1));
    }

    @Test
    public void cardsAndFooterOpenPagesOnCurrentLine() {
        MenuActivity menu = launch();
        int[] ids = {R.id.cardZrsqm, R.id.cardCssjy, R.id.cardCscxj, R.id.cardSchoolLogin, R.id.txtAdmin, R.id.txtPrivacy};
        // paths[k] is the page opened by ids[k]; the two arrays must stay the same length and in
        // the same order.
        String[] paths = {"/Jckw/Zrsqm", "/Jckw/Cssjy", "/Jckw/Cscxj", "/SchoolM/Login", "/admin/", "/Help/Privacy.html"};
        for (int line = 0; line < 2; line++) {
            for (int k = 0; k < ids.length; k++) {
                menu.findViewById(ids[k]).performClick();
                assertOpens(menu, MenuActivity.HOSTS[line] + paths[k], line);
            }
            menu.findViewById(R.id.btnLine).performClick();
        }
    }

    /**
     * The menu's own classes are instrumented so that System.currentTimeMillis follows the test's
     * clock, which is set to a wall time as a device's would read.
     */
    @Test
    @Config(instrumentedPackages = "com.beldenor.zljcsw")
    public void secondBackWithinTwoSecondsExits() {
        // The clock is fixed before launch so the later advances give exact gaps between presses.
        SystemClock.setCurrentTimeMillis(1_800_000_000_000L);
        MenuActivity menu = launch();
        menu.onBackPressed();
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertFalse(menu.isFinishing());

        // The presses are 2500 ms apart, past the two-second window, so this press counts as a new
        // first press.
        ShadowSystemClock.advanceBy(Duration.ofMillis(2500));
        // The toast is cleared so the next assertion sees a toast from this press and not the
        // earlier one.
        ShadowToast.reset();
        menu.onBackPressed();
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertFalse(menu.isFinishing());

        // This press comes 1500 ms after the previous one, inside the window, so the menu
        // finishes.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1500));
        menu.onBackPressed();
        assertTrue(menu.isFinishing());
    }
}
