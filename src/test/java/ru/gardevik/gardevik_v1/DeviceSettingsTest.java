/*
 * Drives the device settings screen, the phone numbers screen and the temperature limits screen
 * under Robolectric, with Module playing the GSM module. Each test stores a device through
 * Module.device or through new_device itself, then clicks views. It reads the outgoing command
 * with Module.sent, feeds a reply with Module.answer and the screen's own poll task, and checks
 * the status texts and the mysettings preferences. Module.sent clears what it returns, so a null
 * from it proves that a refused input sent nothing since the last read.
 */
package ru.gardevik.gardevik_v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.gardevik.gardevik_v1.Module.answer;
import static ru.gardevik.gardevik_v1.Module.PHONE;
import static ru.gardevik.gardevik_v1.Module.device;
import static ru.gardevik.gardevik_v1.Module.idle;
import static ru.gardevik.gardevik_v1.Module.prefs;
import static ru.gardevik.gardevik_v1.Module.sent;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Device settings, phone numbers and temperature limits. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsTest {

    /**
     * Sets the text of the EditText with this id; the cast throws ClassCastException if the id
     * names another kind of view, so only editable fields may be passed.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Reads any TextView, EditText included, as a plain String so assertions compare text and not
     * spans.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Pops the next started intent off Robolectric's queue and returns its target class. Each call
     * consumes one intent, so two calls in a row check two launches in order. If no screen was
     * started, getComponent is called on null and the test fails with NullPointerException.
     */
    private static String started(Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void deviceSettingsSaveAGoodPhoneAndOpenTheirScreens() {
        new_device a = Robolectric.buildActivity(new_device.class).setup().get();
        // Nothing is stored yet, so the phone numbers button starts disabled; the save below must
        // enable it.
        assertFalse(a.b_phones_numbers.isEnabled());
        type(a, R.id.edit_device_name, "Гараж");
        type(a, R.id.edit_device_phone, PHONE);
        // Spinner positions are stored as they are: position 2 of sp_rel is read back as the int 2
        // under the key sp_rel.
        a.sp_rel.setSelection(2);
        a.sp_in.setSelection(3);
        a.sp_tempr.setSelection(1);
        // Drains the main looper so the queued spinner selection callbacks run before the limits
        // button's visibility is checked.
        idle();
        assertEquals(View.VISIBLE, a.b_t_lim.getVisibility());
        a.sw_security.setChecked(true);
        a.agres_notif.setChecked(true);
        // One click saves every field; each assertion below reads one of them back under its own
        // key.
        a.b_save_settings.performClick();

        assertEquals("Настройки сохранены", text(a, R.id.Text_settings_saved));
        assertEquals("Гараж", prefs().getString("name", null));
        assertEquals(PHONE, prefs().getString("phone_rele", null));
        assertEquals(2, prefs().getInt("sp_rel", 0));
        assertEquals(3, prefs().getInt("sp_in", 0));
        assertEquals(1, prefs().getInt("sp_tempr", 0));
        assertTrue(prefs().getBoolean("sw_ohr_en", false));
        assertTrue(prefs().getBoolean("b_agres_notif", false));
        assertTrue(a.b_phones_numbers.isEnabled() && a.b_t_lim.isEnabled());

        // Each click starts one activity and started pops it, so the second check sees only the
        // limits screen.
        a.b_phones_numbers.performClick();
        assertEquals(phone_numbers.class.getName(), started(a));
        a.b_t_lim.performClick();
        assertEquals(tempr_lim.class.getName(), started(a));
    }

    @Test
    public void deviceSettingsRefuseAWrongPhone() {
        new_device a = Robolectric.buildActivity(new_device.class).setup().get();
        // An 11-digit number that starts with 8 lacks the +7 form that the message asks for, so
        // the save is refused.
        type(a, R.id.edit_device_phone, "89001234567");
        a.b_save_settings.performClick();
        assertEquals(Color.RED, a.Text_settings_saved.getCurrentTextColor());
        assertEquals("Не правильно указан телефон, укажите в формате +71234567891", text(a, R.id.Text_settings_saved));
        // Nothing was written, so the key is absent rather than empty, and the phone numbers
        // button stays disabled.
        assertFalse(prefs().contains("phone_rele"));
        assertFalse(a.b_phones_numbers.isEnabled());
    }

    @Test
    public void themeSwitchStoresTheThemeAndReopensTheScreen() {
        new_device a = Robolectric.buildActivity(new_device.class).setup().get();
        // A fresh install starts with a theme that light does not count as light.
        assertFalse(light(a));
        // The switch stores b_theme as true and relaunches new_device while finishing this
        // instance, so the new theme only shows on the next screen built.
        a.sw_theme.performClick();
        assertTrue(prefs().getBoolean("b_theme", false));
        assertEquals(new_device.class.getName(), started(a));
        assertTrue(a.isFinishing());

        // a style number that an earlier build of the app stored names another style after an update
        prefs().edit().putInt("THEME", R.style.DarkTheme).commit();
        // Even with the stale THEME int, the screen follows b_theme, so both new_device and
        // MainActivity come up light.
        new_device light = Robolectric.buildActivity(new_device.class).setup().get();
        assertTrue(light(light));
        assertTrue(light(Robolectric.buildActivity(MainActivity.class).setup().get()));
        assertEquals("Светлая тема", light.sw_theme.getText().toString());
        // A second click writes false to b_theme, and the next new_device built resolves as not
        // light again.
        light.sw_theme.performClick();
        assertFalse(prefs().getBoolean("b_theme", true));
        assertFalse(light(Robolectric.buildActivity(new_device.class).setup().get()));
    }

    /**
     * True only when the theme defines isLightTheme and its resolved data is non-zero. A theme
     * without the attribute counts as not light, because resolveAttribute then returns false.
     */
    private static boolean light(Activity a) {
        TypedValue value = new TypedValue();
        return a.getTheme().resolveAttribute(R.attr.isLightTheme, value, true) && value.data != 0;
    }

    /**
     * Stores a device with one relay, one input, one sensor and no guard, so the screen is built
     * with a device already saved.
     */
    private static phone_numbers phones() {
        device(1, 1, 1, false);
        return Robolectric.buildActivity(phone_numbers.class).setup().get();
    }

    @Test
    public void phoneNumberIsSavedOnlyWhenTheModuleConfirms() {
        phone_numbers a = phones();
        type(a, R.id.phone2, "+79005556677");
        a.findViewById(R.id.b_save_phone2).performClick();
        // The command went to PHONE, or sent would have thrown an AssertionError.
        assertEquals("Num2 +79005556677;", sent());
        // A send alone stores nothing: until the reply arrives, phone2 is still missing and the
        // default +7 comes back.
        assertEquals("+7", prefs().getString("phone2", "+7"));
        // answer delivers the reply SMS, runs mTimerTask1 once in place of a timer tick, and
        // drains the looper.
        answer("Num saved", a.mTimerTask1);
        assertEquals("+79005556677", prefs().getString("phone2", null));
        assertEquals("Номер 2 сохранен", text(a, R.id.text_num_saved));

        // Ten digits after an 8 is malformed, so the screen refuses the number before sending and
        // sent returns null.
        type(a, R.id.phone3, "8900555667");
        a.findViewById(R.id.b_save_phone3).performClick();
        assertNull(sent());
        assertEquals("Номер 3 указан не верно, укажите в формате +71234567891", text(a, R.id.text_num_saved));
    }

    @Test
    public void phoneNumberCheckAndDelete() {
        phone_numbers a = phones();
        // Checking a slot sends Num4?. A reply that is itself a number fills the field and the
        // phone4 key.
        a.findViewById(R.id.b_chek_phone4).performClick();
        assertEquals("Num4?", sent());
        answer("+79001112233", a.mTimerTask1);
        assertEquals("+79001112233", text(a, R.id.phone4));
        assertEquals("+79001112233", prefs().getString("phone4", null));
        assertEquals("Номер 4 проверка выполнена", text(a, R.id.text_num_saved));

        a.findViewById(R.id.b_chek_phone5).performClick();
        assertEquals("Num5?", sent());
        // The reply No num puts the not-set text into the field instead of a number.
        answer("No num", a.mTimerTask1);
        assertEquals("Номер не задан", text(a, R.id.phone5));

        // Deleting sends Num4 del, and the Del reply resets both the stored value and the field to
        // the bare +7.
        a.findViewById(R.id.b_del_phone4).performClick();
        assertEquals("Num4 del", sent());
        answer("Del", a.mTimerTask1);
        assertEquals("+7", prefs().getString("phone4", null));
        assertEquals("+7", text(a, R.id.phone4));
        assertEquals("Номер 4 удален", text(a, R.id.text_num_saved));

        // The auto request checkbox writes chek_avto_zap_start at once, with no round trip to the
        // module.
        a.avto_zap_start.performClick();
        assertTrue(prefs().getBoolean("chek_avto_zap_start", false));
    }

    /**
     * Stores a device with two temperature sensors, so tempr_lim shows a second limit checkbox.
     */
    private static tempr_lim limits() {
        device(1, 1, 2, false);
        return Robolectric.buildActivity(tempr_lim.class).setup().get();
    }

    @Test
    public void temperatureLimitsAreSetAndStoredOnTlimOk() {
        tempr_lim a = limits();
        assertEquals(View.VISIBLE, a.checkBox_lim[1].getVisibility());
        // Checking the first box reveals its low field.
        a.checkBox_lim[0].performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.lim1_low).getVisibility());
        type(a, R.id.lim1_low, "20");
        type(a, R.id.lim1_high, "30");
        // The command carries the sensor index, then low and high separated by a space: 20 and 30
        // give Tlim1=20 30.
        a.findViewById(R.id.btnOk1).performClick();
        assertEquals("Tlim1=20 30", sent());
        // mTimerTask3 is the poll that reads limit replies on this screen. Tlim OK stores low and
        // high as strings and sets t1chek.
        answer("Tlim OK", a.mTimerTask3);
        assertEquals("20", prefs().getString("tlim1low", null));
        assertEquals("30", prefs().getString("tlim1hi", null));
        assertTrue(prefs().getBoolean("t1chek", false));
        assertEquals("Пределы сохранены", text(a, R.id.text_lim_ok));

        // The same limits are sent again, and the reply Tlim ER turns the status red with the
        // error text.
        a.findViewById(R.id.btnOk1).performClick();
        assertEquals("Tlim1=20 30", sent());
        answer("Tlim ER", a.mTimerTask3);
        assertEquals(Color.RED, a.text_lim_ok.getCurrentTextColor());
        assertEquals("Произошла ошибка, задайте корректно пределы, обратитесь к инструкции", text(a, R.id.text_lim_ok));
    }

    @Test
    public void temperatureLimitsRefuseEmptyAndInvertedValues() {
        tempr_lim a = limits();
        // An empty low field is refused as not set.
        type(a, R.id.lim2_low, "");
        type(a, R.id.lim2_high, "25");
        a.findViewById(R.id.btnOk2).performClick();
        assertEquals("Пределы не заданы, укажите значения пределов", text(a, R.id.text_lim_ok));
        // Equal limits are refused: high must be strictly above low, so 25 and 25 fails.
        type(a, R.id.lim2_low, "25");
        type(a, R.id.lim2_high, "25");
        a.findViewById(R.id.btnOk2).performClick();
        assertEquals("Пределы заданы не корректно, верхний предел должен быть выше нижнего", text(a, R.id.text_lim_ok));
        // Neither refusal sent a command.
        assertNull(sent());
    }

    @Test
    public void temperatureLimitsQueryShowsTheModulesLimitsOrNone() {
        tempr_lim a = limits();
        a.findViewById(R.id.b_zap_lim2).performClick();
        assertEquals("Tlim2?", sent());
        // The reply Tlim2=-5 25 splits into low -5 and high 25, which fill the fields and the
        // tlim2 keys.
        answer("Tlim2=-5 25", a.mTimerTask3);
        assertEquals("-5", text(a, R.id.lim2_low));
        assertEquals("25", prefs().getString("tlim2hi", null));
        assertEquals("Пределы проверены и сохранены", text(a, R.id.text_lim_ok));

        a.findViewById(R.id.b_zap_lim).performClick();
        assertEquals("Tlim1?", sent());
        // A reply of 95 for both limits shows -- in both fields, writes no tlim1low key and shows
        // the not-set message.
        answer("Tlim1=95 95", a.mTimerTask3);
        assertEquals("--", text(a, R.id.lim1_low));
        assertEquals("--", text(a, R.id.lim1_high));
        assertFalse(prefs().contains("tlim1low"));
        assertEquals("Пределы не заданы", text(a, R.id.text_lim_ok));
        // With -- in the fields, OK is refused like an empty field and sends nothing.
        a.findViewById(R.id.btnOk1).performClick();
        assertNull(sent());
        assertEquals("Пределы не заданы, укажите значения пределов", text(a, R.id.text_lim_ok));

        // A later reply of 5 25 replaces the -- and stores tlim1low again, so the not-set state
        // does not persist.
        a.findViewById(R.id.b_zap_lim).performClick();
        assertEquals("Tlim1?", sent());
        answer("Tlim1=5 25", a.mTimerTask3);
        assertEquals("5", text(a, R.id.lim1_low));
        assertEquals("25", text(a, R.id.lim1_high));
        assertEquals("5", prefs().getString("tlim1low", null));
    }
}
