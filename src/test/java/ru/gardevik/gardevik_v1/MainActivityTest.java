/*
 * Exercises MainActivity under Robolectric. The tests cover the first start, the options menu, the
 * Data status request and how status texts are read, relay and guard commands with their replies
 * or timeouts, the age label of the status, and renaming labels. Status replies are built with
 * Module.at, which places each field at a fixed index in a space-padded string of a set length, so
 * each test pins the exact layout it sends. tick runs the one-second poll mTimerTask once and
 * drains the looper. Relay and guard replies go through their own poll tasks via Module.answer,
 * and Module.cancelled shows that a Timer was stopped.
 */
package ru.gardevik.gardevik_v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.gardevik.gardevik_v1.Module.answer;
import static ru.gardevik.gardevik_v1.Module.at;
import static ru.gardevik.gardevik_v1.Module.cancelled;
import static ru.gardevik.gardevik_v1.Module.device;
import static ru.gardevik.gardevik_v1.Module.idle;
import static ru.gardevik.gardevik_v1.Module.leaveWhileWaiting;
import static ru.gardevik.gardevik_v1.Module.prefs;
import static ru.gardevik.gardevik_v1.Module.reply;
import static ru.gardevik.gardevik_v1.Module.sent;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.view.menu.MenuBuilder;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Timer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Builds the screen through create, start, resume and visible with whatever device is already
     * stored, so Module.device must be called before start.
     */
    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** One pass of the one-second poll. */
    private static void tick(MainActivity a) {
        // Runs the poll task directly on the test thread instead of waiting for its Timer; idle
        // then runs whatever the task posted to the main looper.
        a.mTimerTask.run();
        idle();
    }

    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Calls onCreateOptionsMenu on a fresh MenuBuilder, so the item visibility set there can be
     * read without a toolbar.
     */
    private static MenuBuilder menu(MainActivity a) {
        MenuBuilder menu = new MenuBuilder(a);
        a.onCreateOptionsMenu(menu);
        return menu;
    }

    @Test
    public void firstStartAsksPermissionsAndWelcomeOpensDeviceSettings() {
        // The launcher intent resolved from the manifest must target MainActivity.
        Intent launch = Module.app().getPackageManager().getLaunchIntentForPackage(Module.app().getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertEquals("GardeVik", a.getTitle().toString());
        // Both SMS permissions must be in the last permission request Robolectric recorded, in any
        // order.
        assertTrue(Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions)
                .containsAll(Arrays.asList(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS)));
        // With no device stored, the status button is gone and the device settings item is the
        // only visible settings item.
        assertEquals(View.GONE, a.findViewById(R.id.b_chek_main).getVisibility());
        MenuBuilder menu = menu(a);
        assertFalse(menu.findItem(R.id.menu_settings_dop).isVisible());
        assertFalse(menu.findItem(R.id.menu_settings_scen).isVisible());
        assertFalse(menu.findItem(R.id.menu_settings_call).isVisible());
        assertTrue(menu.findItem(R.id.menu_settings).isVisible());

        // Tapping the welcome text opens new_device and finishes this screen.
        a.findViewById(R.id.text_privet).performClick();
        assertEquals(new_device.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void menuHidesWhatTheDeviceLacksAndOpensEachScreen() {
        // Two relays and no inputs: the inputs item is hidden, while the scenario and call items
        // show.
        device(2, 0, 1, false);
        MainActivity a = start();
        MenuBuilder menu = menu(a);
        assertFalse(menu.findItem(R.id.menu_settings_dop).isVisible());
        assertTrue(menu.findItem(R.id.menu_settings_scen).isVisible());
        assertTrue(menu.findItem(R.id.menu_settings_call).isVisible());

        // items and screens are parallel arrays, so item i must start screens[i]. Each
        // getNextStartedActivity pops one intent, so every check sees only its own launch.
        int[] items = {R.id.menu_settings, R.id.menu_settings_dop, R.id.menu_settings_scen, R.id.menu_settings_call, R.id.menu_instr};
        Class<?>[] screens = {new_device.class, settings_dop.class, settings_scen.class, activity_phone_call.class, instr_tp.class};
        for (int i = 0; i < items.length; i++) {
            shadowOf(a).clickMenuItem(items[i]);
            Intent next = shadowOf(a).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
        }
    }

    @Test
    public void statusButtonSendsDataAndOhrStatusIsShown() {
        // Four relays, five inputs, two sensors and the guard.
        device(4, 5, 2, true);
        MainActivity a = start();
        a.findViewById(R.id.b_chek_main).performClick();
        assertEquals("Data", sent());

        // A 56-character status with OHR=1 at index 0 and temperatures at 8 and 12. It has the
        // title temperature at 16, five input signs at 23 and relay letters at 34, 37, 40 and 43.
        // The texts at 47 and 52 appear in the title after V: and B:.
        reply(at(56, 0, "OHR=1", 8, "+25", 12, "-03", 16, "+31", 23, "+-+++", 34, "N", 37, "F", 40, "N", 43, "F",
                47, "12.1", 52, "04.0"));
        tick(a);

        assertEquals("+25", text(a, R.id.tempr1));
        assertEquals("-03", text(a, R.id.tempr2));
        // A + sign shows the normal text in green and a - sign the alarm text in red, so +-+++
        // makes in1 normal and in2 alarm.
        assertEquals("Норма", text(a, R.id.in1));
        assertEquals(Color.GREEN, ((TextView) a.findViewById(R.id.in1)).getCurrentTextColor());
        assertEquals("Авария", text(a, R.id.in2));
        assertEquals(Color.RED, ((TextView) a.findViewById(R.id.in2)).getCurrentTextColor());
        // The letter N checks a relay toggle and F unchecks it: N, F, N gives on, off, on.
        assertTrue(a.rele[0].isChecked());
        assertFalse(a.rele[1].isChecked());
        assertTrue(a.rele[2].isChecked());
        assertTrue(a.t_b_ohr.isChecked());
        assertEquals("Дача  +31°С V:12.1 B:04.0", a.getTitle().toString());
        assertFalse(text(a, R.id.TimerText).isEmpty());
        // The status has just arrived, so the age label shows 0 or 1 seconds, depending on whether
        // the clock ticked during the test.
        assertTrue(text(a, R.id.text_temp), text(a, R.id.text_temp).matches("\\([01] сек\\)"));
        // Setting t_b_ohr from the status must not send the guard command.
        assertNull("the guard toggle moved by the status sends nothing", sent());
    }

    @Test
    public void autoRequestSendsDataOnceOnStartAndAPauseLeavesNoSecondPoll() {
        device(1, 1, 1, false);
        // With chek_avto_zap_start set, building the screen sends Data once and shows one toast.
        prefs().edit().putBoolean("chek_avto_zap_start", true).commit();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("Data", sent());
        assertEquals(1, ShadowToast.shownToastCount());
        // Keeps the timer from before the pause so it can be checked afterwards.
        Timer poll = screen.get().timer;
        // Pausing and resuming must not resend Data, and must leave the earlier poll Timer
        // cancelled.
        screen.pause().resume();
        assertNull("a resume sends no second status request", sent());
        assertTrue("the poll of the paused screen stopped", cancelled(poll));
    }

    @Test
    public void closingTheScreenWhileARelayOrTheGuardAwaitsItsReplyEndsTheWait() {
        device(2, 0, 0, true);
        // leaveWhileWaiting clicks the first relay and checks that the wait dialog is up. It then
        // pauses, stops and destroys the screen and checks that the dialog closed.
        MainActivity a = leaveWhileWaiting(MainActivity.class, screen -> screen.rele[0].performClick());
        assertEquals("1 on", sent());
        // After destroy, both relay reply timers and the progress timer refuse new tasks, which is
        // how cancelled detects a stopped Timer.
        assertTrue(cancelled(a.timer_rele1) && cancelled(a.timer_rele2) && cancelled(a.timer_prog));

        // A long press on the guard sends the variant with the m suffix.
        a = leaveWhileWaiting(MainActivity.class, screen -> screen.t_b_ohr.performLongClick());
        assertEquals("Ohr=1m", sent());
        assertTrue(cancelled(a.timer_ohr1) && cancelled(a.timer_ohr2) && cancelled(a.timer_prog));
    }

    @Test
    public void relFormatsWithGuardByInputCountAndRelayCount() {
        // Three relays, three inputs, one sensor and the guard.
        device(3, 3, 1, true);
        MainActivity a = start();
        // A labelled layout: IN1=, IN2= and REL1a= come before their letters, K reads normal and A
        // alarm, and OHR= near the end sets the guard toggle.
        reply(at(52, 2, "+21", 8, "IN1=", 12, "K", 15, "IN2=", 19, "A", 22, "REL1a=", 28, "N", 31, "REL2a=", 37, "F",
                42, "+30", 47, "OHR=", 51, "1"));
        tick(a);
        assertEquals("+21", text(a, R.id.tempr1));
        assertEquals("Норма", text(a, R.id.in1));
        assertEquals("Авария", text(a, R.id.in2));
        assertTrue(a.rele[0].isChecked());
        assertFalse(a.rele[1].isChecked());
        assertTrue(a.t_b_ohr.isChecked());
        // In this layout, the value at 42 goes into the title after Tgsm=.
        assertEquals("Дача  Tgsm=+30°С", a.getTitle().toString());

        // A 59-character reply adds IN3= with its letter; the relay letters F and N flip the first
        // two toggles, and OHR=0 clears the guard.
        reply(at(59, 2, "+22", 12, "K", 19, "K", 22, "IN3=", 26, "K", 29, "REL1a=", 35, "F", 38, "REL2a=", 44, "N",
                49, "+32", 54, "OHR=", 58, "0"));
        tick(a);
        assertEquals("Норма", text(a, R.id.in3));
        assertFalse(a.rele[0].isChecked());
        assertTrue(a.rele[1].isChecked());
        assertFalse(a.t_b_ohr.isChecked());
        assertEquals("Дача  Tgsm=+32°С", a.getTitle().toString());

        // At 68 characters a REL3a= entry appears and sets the third relay.
        reply(at(68, 2, "+23", 12, "K", 19, "K", 22, "IN3=", 26, "A", 29, "REL1a=", 35, "N", 38, "REL2a=", 44, "N",
                47, "REL3a=", 53, "N", 58, "+33", 63, "OHR=", 67, "1"));
        tick(a);
        assertEquals("Авария", text(a, R.id.in3));
        assertTrue(a.rele[2].isChecked());
        assertTrue(a.t_b_ohr.isChecked());
        assertEquals("Дача  Tgsm=+33°С", a.getTitle().toString());
        // Reading a status sends nothing, even though toggles changed.
        assertNull(sent());
    }

    @Test
    public void relFormatsWithoutGuardWithAndWithoutTgsm() {
        device(3, 3, 1, false);
        MainActivity a = start();
        // Without the guard, N at 13 reads normal for in1. Both REL1a= letters are N, and the
        // value after Tgsm= at 45 goes into the title.
        reply(at(48, 2, "+24", 13, "N", 20, "E", 23, "REL1a=", 29, "N", 32, "REL2a=", 38, "N", 40, "Tgsm=", 45, "+34"));
        tick(a);
        assertEquals("+24", text(a, R.id.tempr1));
        assertEquals("Норма", text(a, R.id.in1));
        assertTrue(a.rele[0].isChecked() && a.rele[1].isChecked());
        assertEquals("Дача  Tgsm=+34°С", a.getTitle().toString());

        // A 55-character reply with three inputs and three relays, all F, and no Tgsm= field, so
        // the title shows -- in place of the temperature.
        reply(at(55, 2, "+26", 13, "N", 20, "N", 27, "N", 30, "REL1a=", 36, "F", 39, "REL2a=", 45, "F", 48, "REL3a=", 54, "F"));
        tick(a);
        assertEquals("Норма", text(a, R.id.in3));
        assertFalse(a.rele[0].isChecked() || a.rele[1].isChecked() || a.rele[2].isChecked());
        assertEquals("Дача  Tgsm=--°С", a.getTitle().toString());
    }

    @Test
    public void tmFormatsWithAndWithoutBattery() {
        device(4, 5, 1, false);
        MainActivity a = start();
        // The Tm= layout: the input letter O at 11 reads normal, and the relay letters at 19 and
        // 26 give on, off. The text after Tm= goes into the title as Tgsm, and the U= text goes
        // after two spaces.
        reply(at(44, 2, "+27", 11, "O", 19, "N", 26, "F", 28, "Tm=", 31, "+35", 36, "U=12.60V"));
        tick(a);
        assertEquals("+27", text(a, R.id.tempr1));
        assertEquals("Норма", text(a, R.id.in1));
        assertTrue(a.rele[0].isChecked());
        assertFalse(a.rele[1].isChecked());
        assertEquals("Дача Tgsm=+35°С  U=12.60V", a.getTitle().toString());

        // A 50-character Tm= reply with no U=: five input signs at 10, where the fourth sign, -,
        // is an alarm. The relay letters N, N, F, N follow; without U= the title loses its tail
        // and keeps two spaces after the name.
        reply(at(50, 2, "+28", 10, "+++-+", 21, "N", 28, "N", 35, "F", 42, "N", 44, "Tm=", 47, "+36"));
        tick(a);
        assertEquals("Норма", text(a, R.id.in5));
        assertEquals("Авария", text(a, R.id.in4));
        assertTrue(a.rele[1].isChecked() && a.rele[3].isChecked());
        assertFalse(a.rele[2].isChecked());
        assertEquals("Дача  Tgsm=+36°С", a.getTitle().toString());
    }

    @Test
    public void statusShorterThanItsFormatIsHandledOnce() {
        device(4, 5, 1, false);
        MainActivity a = start();
        // A 40-character text fills only OHR=1, the temperature and the first relay letter, and
        // the temperature and relay are still applied.
        reply(at(40, 0, "OHR=1", 8, "+29", 34, "N"));
        tick(a);
        assertEquals("+29", text(a, R.id.tempr1));
        assertTrue(a.rele[0].isChecked());
        // flag_sms is false afterwards and prosh_version stays absent.
        assertFalse(prefs().getBoolean("flag_sms", true));
        assertFalse(prefs().contains("prosh_version"));
    }

    @Test
    public void ageOfTheStatusInMinutesHoursAndDays() {
        device(1, 0, 0, false);
        MainActivity a = start();
        TextView age = a.findViewById(R.id.text_temp);
        long now = System.currentTimeMillis();
        // Ages in seconds: 150 is over 2 minutes, 5400 is over 1 hour and 172800 is 2 days. Each
        // band has its own colour: yellowgreen, salmon, then red.
        long[] ago = {150, 5400, 2 * 86400};
        String[] shown = {"( >2 мин)", "( >1 час)", "( >2 дней)"};
        int[] colour = {a.yellowgreen, a.salmon, Color.RED};
        for (int i = 0; i < ago.length; i++) {
            // date_time_sms holds the status time in milliseconds, so the age is multiplied by
            // 1000 before it is subtracted from now.
            prefs().edit().putLong("date_time_sms", now - ago[i] * 1000).commit();
            tick(a);
            assertEquals(shown[i], age.getText().toString());
            assertEquals(colour[i], age.getCurrentTextColor());
        }
    }

    @Test
    public void oneRelayIsConfirmedOrPutBackAfterAMinute() {
        device(2, 0, 0, false);
        MainActivity a = start();
        a.rele[0].performClick();
        assertEquals("1 on", sent());
        // A relay command shows a wait dialog, which the confirming reply closes.
        AlertDialog wait = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(wait.isShowing());
        // REL1a OK, read by the first relay poll, gives the success toast and stores sw_rel1 as
        // true.
        answer("REL1a OK", a.mTimerTask_rele1);
        assertFalse(wait.isShowing());
        assertEquals("Выполнено", ShadowToast.getTextOfLatestToast());
        assertTrue(prefs().getBoolean("sw_rel1", false));

        a.rele[1].performClick();
        assertEquals("2 on", sent());
        // Running mTimerTask_rele2 with no reply plays the timeout: the switch goes back off,
        // sw_rel2 stays false and the no-reply toast shows.
        a.mTimerTask_rele2.run();
        idle();
        assertFalse(a.rele[1].isChecked());
        assertFalse(prefs().getBoolean("sw_rel2", false));
        assertEquals("Ответ не получен, рекомендуется запросить состояние", ShadowToast.getTextOfLatestToast());
        // Reverting the toggle must not send a new relay command.
        assertNull("putting the switch back sends nothing", sent());
    }

    @Test
    public void allRelaysAreSetByTheReply() {
        device(4, 0, 0, false);
        MainActivity a = start();
        a.findViewById(R.id.b_all_on).performClick();
        // The all-relays reply is read by the first relay's poll task.
        assertEquals("All on", sent());
        answer("RELAll OK", a.mTimerTask_rele1);
        // rele_values holds each relay's preference key, so one loop checks both the view and the
        // stored value.
        for (int i = 0; i < 4; i++) {
            assertTrue(a.rele[i].isChecked());
            assertTrue(prefs().getBoolean(a.rele_values[i], false));
        }
        assertNull(sent());
    }

    @Test
    public void guardOkKeepsErPutsBackAndKeySwitchMovesTheToggle() {
        // Guard only, with no relays, inputs or sensors; t_b_ohr is still visible.
        device(0, 0, 0, true);
        MainActivity a = start();
        assertEquals(View.VISIBLE, a.t_b_ohr.getVisibility());
        a.t_b_ohr.performClick();
        assertEquals("Ohr=1", sent());
        // Ohr OK keeps the toggle on and stores sw_ohr_main.
        answer("Ohr OK", a.mTimerTask_ohr1);
        assertTrue(a.t_b_ohr.isChecked());
        assertTrue(prefs().getBoolean("sw_ohr_main", false));

        a.t_b_ohr.performClick();
        assertEquals("Ohr=0", sent());
        // Ohr ER keeps the toggle as it was before the click, here still on, and shows the sensors
        // warning.
        answer("Ohr ER", a.mTimerTask_ohr1);
        assertTrue(a.t_b_ohr.isChecked());
        assertTrue(prefs().getBoolean("sw_ohr_main", false));
        assertEquals("Не включено, проверьте норму всех датчиков", ShadowToast.getTextOfLatestToast());

        // The toggle is on, so a long press sends Ohr=0m and leaves the toggle unchanged until a
        // reply arrives.
        a.t_b_ohr.performLongClick();
        assertEquals("Ohr=0m", sent());
        assertTrue("the toggle waits for the reply", a.t_b_ohr.isChecked());

        // OHRANA OF is read by the main poll, which turns the toggle and sw_ohr_main off without
        // sending anything.
        reply("OHRANA OF");
        tick(a);
        assertFalse(a.t_b_ohr.isChecked());
        assertFalse(prefs().getBoolean("sw_ohr_main", true));
        assertNull(sent());
    }

    /**
     * Long-presses a label to open its rename dialog and fills the given field. The dialog comes
     * back unconfirmed, so the caller can edit more fields before pressing OK.
     */
    private static AlertDialog rename(View label, int field, String name) {
        label.performLongClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(field)).setText(name);
        return dialog;
    }

    @Test
    public void longPressRenamesLabelsAndInputStates() {
        device(4, 5, 2, false);
        MainActivity a = start();
        TextView relay = a.findViewById(R.id.textrele1);
        AlertDialog dialog = rename(relay, R.id.input_text, "Насос");
        // Confirming stores the name under t_rel1 and shows it on the label.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Насос", relay.getText().toString());
        assertEquals("Насос", prefs().getString("t_rel1", null));

        // An empty name shows the empty-value message on the label instead.
        rename(relay, R.id.input_text, "").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Задано пустое значение", relay.getText().toString());

        TextView state = a.findViewById(R.id.in1);
        // Input labels take a normal name and an alarm name. The alarm field is emptied, yet
        // in1_zn_av still stores the default alarm text, and the label shows that text.
        AlertDialog names = rename(state, R.id.edit_t_norma, "Закрыто");
        ((EditText) names.findViewById(R.id.edit_t_avar)).setText("");
        names.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Закрыто", prefs().getString("in1_zn_n", null));
        assertEquals("Авария", prefs().getString("in1_zn_av", null));
        assertEquals("Авария", state.getText().toString());
    }
}
