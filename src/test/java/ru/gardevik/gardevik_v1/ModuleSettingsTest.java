/*
 * Covers the input configuration, relay scenario, call function and instructions screens, each
 * built under Robolectric after Module.device stores a device. Command tests read the outgoing SMS
 * with Module.sent, answer through Module.answer with the screen's mTimerTask1 poll, and check
 * switches, spinners, toggles and preferences. These change only once the confirming reply is
 * read. The leaving test uses Module.leaveWhileWaiting and Module.cancelled to show that each
 * screen finishes and stops timer1, timer2 and timer_prog when closed mid-wait.
 */
package ru.gardevik.gardevik_v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.gardevik.gardevik_v1.Module.answer;
import static ru.gardevik.gardevik_v1.Module.cancelled;
import static ru.gardevik.gardevik_v1.Module.device;
import static ru.gardevik.gardevik_v1.Module.idle;
import static ru.gardevik.gardevik_v1.Module.leaveWhileWaiting;
import static ru.gardevik.gardevik_v1.Module.prefs;
import static ru.gardevik.gardevik_v1.Module.sent;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Inputs, relay scenarios, call function and instructions. */
@RunWith(RobolectricTestRunner.class)
public class ModuleSettingsTest {

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void inputIsConfiguredAndStoredOnOk() {
        // Three inputs: frame3 shows while frame4 is hidden.
        device(1, 3, 1, false);
        settings_dop a = Robolectric.buildActivity(settings_dop.class).setup().get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.frame3).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.frame4).getVisibility());
        // The guard switch of input 3 changes its label at once but stores nothing until the
        // module confirms.
        a.switch_ohr[2].performClick();
        assertEquals("Круглосуточный", a.switch_ohr[2].getText().toString());
        a.findViewById(R.id.but_in3).performClick();
        // The configuration command for input 3 goes out while b_sw_in3_ohr is still absent.
        assertEquals("Cfg13=10", sent());
        assertFalse(prefs().contains("b_sw_in3_ohr"));

        // An ordered SENT_SMS_ACTION broadcast with RESULT_OK plays the delivery report, which the
        // screen shows as a sent toast.
        a.sendOrderedBroadcast(new Intent("SENT_SMS_ACTION"), null, null, null, Activity.RESULT_OK, null, null);
        idle();
        assertEquals("SMS отправлено", ShadowToast.getTextOfLatestToast());

        // The OK reply stores input 3 with the guard flag true and the invert flag false.
        answer("OK", a.mTimerTask1);
        assertTrue(prefs().getBoolean("b_sw_in3_ohr", false));
        assertFalse(prefs().getBoolean("b_sw_in3_invert", true));
        assertEquals("Вход 3 сконфигурирован", text(a, R.id.text_in_save));
    }

    @Test
    public void inputsQuerySetsAllSwitches() {
        device(1, 3, 1, false);
        settings_dop a = Robolectric.buildActivity(settings_dop.class).setup().get();
        a.findViewById(R.id.button_all_in).performClick();
        assertEquals("Cfg?", sent());
        // One ten-digit reply sets both switches of every input at once and stores them; the
        // checks below pin which switch each input ends with.
        answer("0110001111", a.mTimerTask1);
        assertTrue(a.switch_invert[0].isChecked());
        assertFalse(a.switch_ohr[0].isChecked());
        assertFalse(a.switch_invert[1].isChecked());
        assertTrue(a.switch_ohr[1].isChecked());
        assertTrue(a.switch_ohr[2].isChecked() && a.switch_invert[2].isChecked());
        assertTrue(prefs().getBoolean("b_sw_in1_invert", false));
        assertFalse(prefs().getBoolean("b_sw_in4_ohr", true));
        assertEquals("Конфигурация входов проверена и отображена выше", text(a, R.id.text_in_save));
    }

    @Test
    public void screensWithoutInputsOrRelaysSayIt() {
        // With no inputs and no relays, both screens hide their frames and show a text saying the
        // device uses none.
        device(0, 0, 1, false);
        settings_dop inputs = Robolectric.buildActivity(settings_dop.class).setup().get();
        assertEquals(View.VISIBLE, inputs.findViewById(R.id.textView10).getVisibility());
        assertEquals(View.GONE, inputs.findViewById(R.id.frame1).getVisibility());
        assertEquals("В Вашем устройстве входы не используются", text(inputs, R.id.textView10));
        settings_scen relays = Robolectric.buildActivity(settings_scen.class).setup().get();
        assertEquals("В Вашем устройстве реле не используются", text(relays, R.id.textView_r1_scen));
    }

    @Test
    public void scenarioIsSentAndStoredOnOkButFourIsRefused() {
        device(4, 0, 1, false);
        settings_scen a = Robolectric.buildActivity(settings_scen.class).setup().get();
        // Spinner 2 at position 5 sends Crl2=5, and after OK stores 5 under i_sp_rele_scen_val2.
        a.sp_r[1].setSelection(5);
        a.findViewById(R.id.but_r2_scen).performClick();
        assertEquals("Crl2=5", sent());
        answer("OK", a.mTimerTask1);
        assertEquals(5, prefs().getInt("i_sp_rele_scen_val2", 0));
        assertEquals("Реле 2 сценарий задан", text(a, R.id.text_scen_save));

        // Position 4 is refused on the phone with a toast, and nothing is sent.
        a.sp_r[0].setSelection(4);
        a.findViewById(R.id.but_r1_scen).performClick();
        assertNull(sent());
        assertEquals("Данный сценарий временно не используется, выберите другой", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scenariosQuerySetsAllSpinners() {
        device(4, 0, 1, false);
        settings_scen a = Robolectric.buildActivity(settings_scen.class).setup().get();
        a.findViewById(R.id.button_zap_scen).performClick();
        assertEquals("Crl?", sent());
        // A two-digit reply does not end the scenario query, so the wait dialog stays up.
        answer("19", a.mTimerTask1);
        assertTrue("a two-digit call function reply is no scenario list", ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The four-digit reply 5070 sets spinners 1 to 4 to positions 5, 0, 7 and 0 and stores
        // each under its i_sp_rele_scen_val key.
        answer("5070", a.mTimerTask1);
        int[] expected = {5, 0, 7, 0};
        for (int i = 0; i < 4; i++) {
            assertEquals(expected[i], a.sp_r[i].getSelectedItemPosition());
            assertEquals(expected[i], prefs().getInt(a.i_sp_rele_scen_val[i], -1));
        }
    }

    @Test
    public void callFunctionToggleIsTheOnlyOneCheckedOnOkAndOffClearsAll() {
        device(2, 0, 1, false);
        // togBut0 is stored as true, so the first toggle starts checked.
        prefs().edit().putBoolean("togBut0", true).commit();
        activity_phone_call a = Robolectric.buildActivity(activity_phone_call.class).setup().get();
        assertTrue(a.t_b_sost_call[0].isChecked());
        // Toggle 1 sends Ca=1. The OK reply leaves it the only checked toggle and moves the stored
        // flag from togBut0 to togBut1.
        a.t_b_sost_call[1].performClick();
        assertEquals("Ca=1", sent());
        answer("OK", a.mTimerTask1);
        assertTrue(a.t_b_sost_call[1].isChecked());
        assertFalse(a.t_b_sost_call[0].isChecked());
        assertTrue(prefs().getBoolean("togBut1", false));
        assertFalse(prefs().getBoolean("togBut0", true));
        assertEquals("Функция звонка задана", text(a, R.id.text_zapr_call));

        // Off sends Ca=-, and on OK it unchecks all five toggles and shows text_func_off.
        a.findViewById(R.id.but_off).performClick();
        assertEquals("Ca=-", sent());
        answer("OK", a.mTimerTask1);
        for (int i = 0; i < 5; i++) assertFalse(a.t_b_sost_call[i].isChecked());
        assertEquals(View.VISIBLE, a.text_func_off.getVisibility());
        assertEquals("Функция звонка отключена", text(a, R.id.text_zapr_call));
    }

    @Test
    public void callFunctionQueryChecksTheReportedToggleOrClearsOnNo() {
        device(2, 0, 1, false);
        activity_phone_call a = Robolectric.buildActivity(activity_phone_call.class).setup().get();
        a.findViewById(R.id.but_zapr_call).performClick();
        assertEquals("Ca?", sent());
        // The reply 19 checks toggle 3 and stores togBut3.
        answer("19", a.mTimerTask1);
        assertTrue(a.t_b_sost_call[3].isChecked());
        assertTrue(prefs().getBoolean("togBut3", false));
        assertEquals("Заданная функция звонка отображена выше", text(a, R.id.text_zapr_call));

        a.findViewById(R.id.but_zapr_call).performClick();
        assertEquals("Ca?", sent());
        // The reply no unchecks the toggle and shows the off message without sending anything.
        answer("no", a.mTimerTask1);
        assertFalse(a.t_b_sost_call[3].isChecked());
        assertEquals("Функция звонка отключена", text(a, R.id.text_zapr_call));
        assertNull(sent());

        a.findViewById(R.id.but_zapr_call).performClick();
        assertEquals("Ca?", sent());
        // mTimerTask2 run with no reply plays the timeout and shows the error text.
        a.mTimerTask2.run();
        idle();
        assertEquals("Произошла ошибка, попробуйте еще раз", text(a, R.id.text_zapr_call));
        // After the timed-out query, the next command's OK applies to that command, so togBut2 is
        // stored.
        a.t_b_sost_call[2].performClick();
        assertEquals("Ca=2", sent());
        answer("OK", a.mTimerTask1);
        assertTrue("a query that timed out leaves the next OK its own", prefs().getBoolean("togBut2", false));
        assertEquals("Функция звонка задана", text(a, R.id.text_zapr_call));
    }

    @Test
    public void leavingAScreenThatAwaitsAReplyEndsTheWaitAndClosesItsDialog() {
        device(2, 2, 1, false);
        // Each screen is left while its query awaits a reply; each must be finishing and have
        // cancelled all three timers.
        settings_dop inputs = leaveWhileWaiting(settings_dop.class, a -> a.findViewById(R.id.button_all_in).performClick());
        assertEquals("Cfg?", sent());
        assertTrue(inputs.isFinishing());
        assertTrue(cancelled(inputs.timer1) && cancelled(inputs.timer2) && cancelled(inputs.timer_prog));
        settings_scen relays = leaveWhileWaiting(settings_scen.class, a -> a.findViewById(R.id.button_zap_scen).performClick());
        assertEquals("Crl?", sent());
        assertTrue(relays.isFinishing());
        assertTrue(cancelled(relays.timer1) && cancelled(relays.timer2) && cancelled(relays.timer_prog));
        activity_phone_call call = leaveWhileWaiting(activity_phone_call.class, a -> a.findViewById(R.id.but_zapr_call).performClick());
        assertEquals("Ca?", sent());
        assertTrue(call.isFinishing());
        assertTrue(cancelled(call.timer1) && cancelled(call.timer2) && cancelled(call.timer_prog));
    }

    @Test
    public void instructionsShowMailTextAndVersionAndUpClosesThem() {
        // This screen needs no stored device.
        instr_tp a = Robolectric.buildActivity(instr_tp.class).setup().get();
        assertEquals("info@device-support.example", text(a, R.id.mail));
        assertEquals(a.getString(R.string.instr), text(a, R.id.instr));
        assertEquals(a.getString(R.string.version), text(a, R.id.text_version));
        // The home item finishes the screen.
        shadowOf(a).clickMenuItem(android.R.id.home);
        assertTrue(a.isFinishing());
    }
}
