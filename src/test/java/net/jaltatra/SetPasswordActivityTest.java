/*
 * Drives the password settings screen through its real views under Robolectric and checks what
 * reaches ConfigHelper and the lock pad. Each test gets a fresh activity from setUp, after the
 * static singletons are dropped so the config is bound to this test's application. The helpers
 * type into EditTexts and click the same buttons a user would: set fills the first-password form,
 * change opens and fills the change form, and stored values are read back through cfg.loadKey.
 */
package net.jaltatra;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import net.jaltatra.utils.ConfigHelper;
import net.jaltatra.widget.PwdInput;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SetPasswordActivityTest {
    private ConfigHelper cfg;
    private ActivityController<SetPasswordActivity> ctl;
    private SetPasswordActivity act;

    @Before
    public void setUp() {
        // Must run before GetInstance, otherwise a ConfigHelper left over from an earlier test,
        // tied to that test's application, would be returned.
        TestSupport.resetSingletons();
        cfg = ConfigHelper.GetInstance(RuntimeEnvironment.getApplication());
        // setup() takes the activity through create, start and resume, so its views are ready for
        // the helpers below.
        ctl = Robolectric.buildActivity(SetPasswordActivity.class).setup();
        act = ctl.get();
    }

    private void type(int id, String text) {
        ((EditText) act.findViewById(id)).setText(text);
    }

    private void set(String pwd, String confirm) {
        type(R.id.txt_input_pwd, pwd);
        type(R.id.txt_confirm_pwd, confirm);
        act.findViewById(R.id.btn_input_pwd_ok).performClick();
    }

    /**
     * Opens the change form with its option button before filling the old, new and confirmation
     * fields, then confirms with OK.
     */
    private void change(String old, String pwd, String confirm) {
        act.findViewById(R.id.opt_btn_change_pwd).performClick();
        type(R.id.txt_raw_pwd, old);
        type(R.id.txt_new_pwd, pwd);
        type(R.id.txt_confirm_new_pwd, confirm);
        act.findViewById(R.id.btn_change_pwd_ok).performClick();
    }

    private int shown(int id) {
        return act.findViewById(id).getVisibility();
    }

    /** Job 4: protection on, a password set, and the lock screen's pad opens for it alone. */
    @Test
    public void setPasswordGuardsThePad() {
        assertEquals(View.VISIBLE, shown(R.id.contain_set_pwd_opt));
        act.findViewById(R.id.chk_enable_pwd).performClick();
        assertEquals(View.GONE, shown(R.id.contain_set_pwd_opt));
        set("2580", "2580");
        assertEquals(View.VISIBLE, shown(R.id.opt_btn_change_pwd));
        // The protection flag is read only after pause and stop, the point at which the test
        // expects it to be saved.
        ctl.pause().stop();
        assertEquals(ConfigHelper.PWD_PROTECT_ENABLED, cfg.loadKey(ConfigHelper.PWD_PROTECT));

        PwdInput pad = new PwdInput(RuntimeEnvironment.getApplication());
        // A one-element array lets the lambda, which may only capture effectively final locals,
        // still record that it ran.
        boolean[] opened = { false };
        pad.setPwdCorrectRun(() -> opened[0] = true);
        pad.showPad();
        // 2, 5, 8, 1 is one digit off 2580, so the pad must stay shut; backspace drops the 1, and
        // 0 completes the match, which runs the callback and dismisses the pad.
        int[] keys = { R.id.btn_pwd_2, R.id.btn_pwd_5, R.id.btn_pwd_8, R.id.btn_pwd_1 };
        for (int k : keys) {
            pad.findViewById(k).performClick();
        }
        assertFalse(opened[0]);
        pad.findViewById(R.id.btn_pwd_backspace).performClick();
        pad.findViewById(R.id.btn_pwd_0).performClick();
        assertTrue(opened[0]);
        assertFalse(pad.isShowing());
    }

    /** An empty password, a wrong confirmation or a wrong old password change nothing. */
    @Test
    public void refusesBadInput() {
        set("", "");
        set("12", "13");
        // Neither the empty password nor the mismatched pair stores anything; the confirmation
        // field carries an error and the first-password form stays up.
        assertEquals("", cfg.loadKey(ConfigHelper.PWD_STRING));
        assertNotNull(((EditText) act.findViewById(R.id.txt_confirm_pwd)).getError());
        assertEquals(View.VISIBLE, shown(R.id.opt_pwd_layout_input));

        set("12", "12");
        change("99", "34", "34");
        assertNotNull(((EditText) act.findViewById(R.id.txt_raw_pwd)).getError());
        // The wrong old password and then the mismatched confirmation both fail; the stored value
        // is a 64-hex-digit digest rather than the typed digits, and the change form stays open.
        change("12", "34", "35");
        // only a SHA-256 digest of the password is kept
        assertEquals("6b51d431df5d7f141cbececcf79edf3dd861c3b4069f0b11661a3eefacbba918",
                cfg.loadKey(ConfigHelper.PWD_STRING));
        assertEquals(View.VISIBLE, shown(R.id.opt_pwd_layout_change));

        // A correct old password with a matching pair replaces the stored digest and closes the
        // change form.
        change("12", "34", "34");
        assertEquals("86e50149658661312a9e0b35558d84f6c6d3da797f552a9657fe0558ca40cdef",
                cfg.loadKey(ConfigHelper.PWD_STRING));
        assertEquals(View.GONE, shown(R.id.opt_pwd_layout_change));
    }

    /** An empty new password resets it, and leaving with none drops the protection. */
    @Test
    public void emptyNewPasswordResetsAndDropsProtection() {
        act.findViewById(R.id.chk_enable_pwd).performClick();
        set("12", "12");
        // An empty new pair is accepted as a reset: the stored string is cleared and the
        // first-password form returns.
        change("12", "", "");
        assertEquals("", cfg.loadKey(ConfigHelper.PWD_STRING));
        assertEquals(View.VISIBLE, shown(R.id.opt_pwd_layout_input));
        ctl.pause().stop();
        assertEquals("", cfg.loadKey(ConfigHelper.PWD_PROTECT));

        // A fresh activity must read the cleared flag, showing the checkbox off and the options
        // container visible again.
        act = Robolectric.buildActivity(SetPasswordActivity.class).setup().get();
        assertFalse(((CheckBox) act.findViewById(R.id.chk_enable_pwd)).isChecked());
        assertEquals(View.VISIBLE, shown(R.id.contain_set_pwd_opt));
    }
}
