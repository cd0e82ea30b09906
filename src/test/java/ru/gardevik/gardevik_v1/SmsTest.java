/*
 * Robolectric tests for the app's handling of SMS traffic with the module: replies from the saved
 * phone number, alarm messages, and the send and delivery results of outgoing SMS. Incoming
 * messages go in through the Module helpers, and the tests then read back shared preferences,
 * toasts and notifications. Alarm tests also check that the broadcast starts
 * Service_not_shut_and_sms, run that service by hand, and read the text of the notification it
 * posts under a fixed id. Each test begins from the same device setup made in the @Before method.
 */
package ru.gardevik.gardevik_v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.gardevik.gardevik_v1.Module.PHONE;
import static ru.gardevik.gardevik_v1.Module.app;
import static ru.gardevik.gardevik_v1.Module.at;
import static ru.gardevik.gardevik_v1.Module.deliver;
import static ru.gardevik.gardevik_v1.Module.device;
import static ru.gardevik.gardevik_v1.Module.idle;
import static ru.gardevik.gardevik_v1.Module.prefs;
import static ru.gardevik.gardevik_v1.Module.reply;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

/** Incoming SMS, alarm notifications, and send and delivery results. */
@RunWith(RobolectricTestRunner.class)
public class SmsTest {

    @Before
    public void savedDevice() {
        // Runs before every test, so each test starts from the same saved device setup.
        device(2, 5, 2, false);
    }

    @Test
    public void replyFromAnotherNumberIsIgnored() {
        deliver("+79990000000", "Ohr OK");
        deliver("+79990000000", "Err");
        // A message from a number other than the saved one leaves no reply key in preferences and
        // shows no toast.
        assertFalse(prefs().contains("SMS_from_rele_ohr"));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void eachReplyKindIsStoredUnderItsOwnKeyWithItsTime() {
        // Each pair is a reply text and the key suffix it is stored under, for example "Tlim ER"
        // goes to SMS_from_rele_Tlim and date_time_sms_Tlim.
        String[][] kinds = {{"Num saved", "Num"}, {"OK", "sost_in"}, {"Tlim ER", "Tlim"}, {"REL13 OK", "rele"},
                {"Ohr ER", "ohr"}};
        for (String[] kind : kinds) {
            // The lower bound is cut to whole seconds, so a stored time rounded down to the second
            // still passes; 12345678 ms gives a bound of 12345000.
            long before = System.currentTimeMillis() / 1000 * 1000;
            reply(kind[0]);
            assertEquals(kind[0], prefs().getString("SMS_from_rele_" + kind[1], null));
            long time = prefs().getLong("date_time_sms_" + kind[1], 0);
            assertTrue(time >= before && time <= System.currentTimeMillis());
        }
        String status = at(56, 0, "OHR=1", 8, "+25");
        reply(status);
        assertEquals(status, prefs().getString("SMS_from_rele", null));
        assertTrue(prefs().getBoolean("flag_sms", false));

        String twoParts = at(68, 2, "+23", 22, "IN3=", 29, "REL1a=", 47, "REL3a=", 63, "OHR=1");
        // The status is sent as two parts split after 40 characters, and the stored value must be
        // the parts joined back in order.
        deliver(PHONE, twoParts.substring(0, 40), twoParts.substring(40));
        assertEquals("a status in two parts is stored whole", twoParts, prefs().getString("SMS_from_rele", null));
    }

    @Test
    public void keySwitchSetsTheGuardStateAndItsFlag() {
        reply("OHRANA ON");
        assertTrue(prefs().getBoolean("sw_ohr_main", false));
        assertTrue(prefs().getBoolean("flag_ohr_bykey", false));
        // The flag is cleared first, so the next check proves that "OHRANA OF" sets it again
        // rather than leaving it over from "OHRANA ON".
        prefs().edit().putBoolean("flag_ohr_bykey", false).commit();
        reply("OHRANA OF");
        assertFalse(prefs().getBoolean("sw_ohr_main", true));
        assertTrue(prefs().getBoolean("flag_ohr_bykey", false));
    }

    @Test
    public void errorsUnknownKeysAndShortUnknownTextsShowToasts() {
        // Covers a general error, an unknown key whose name is appended to the toast, and an
        // unrecognised short text that reports error code 30.
        String[][] toasts = {{"Err", "Общая ошибка"}, {"NoKey:ABC", "Приложен неизвестный ключ ABC"},
                {"Hello", "Ошибка ответа, напишите разработчику (код ошибки 30)"}};
        for (String[] toast : toasts) {
            reply(toast[0]);
            assertEquals(toast[1], ShadowToast.getTextOfLatestToast());
        }
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The module's alarm arrives; the service the receiver starts turns it into a notification. */
    private static String alarm(String text, int id) {
        reply(text);
        // The reply must start exactly this service; the intent it was started with is passed to
        // the service unchanged.
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(Service_not_shut_and_sms.class.getName(), started.getComponent().getClassName());
        // The service is created and its start command runs with flags 0 and start id 1; idle then
        // lets any posted work finish before the notification is read.
        Robolectric.buildService(Service_not_shut_and_sms.class, started).create().startCommand(0, 1);
        idle();
        Notification n = notifications().getNotification(id);
        // Returns null when nothing was posted under the id, so callers can check that no
        // notification appeared.
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void temperatureAlarmsNameTheSensorAndItsReading() {
        prefs().edit().putString("t_t1", "Котёл").commit();
        // A saved name in t_t1 replaces the sensor label. T2 has no saved name, so its text uses
        // the default "Температура 2".
        assertEquals("Котёл НЕ в норме -05 °С", alarm("ALERT T1=-05", 101));
        assertEquals("-05", prefs().getString("s_t1", null));
        assertEquals("Температура 2  в норме +20 °С", alarm("NORMA T2=+20", 104));
        assertEquals("+20", prefs().getString("s_t2", null));
    }

    @Test
    public void inputAlarmsNameTheInputAndStoreItsState() {
        prefs().edit().putString("t_in3", "Дверь").putString("in3_zn_av", "Открыта").commit();
        // The ids follow the input number: IN3 posts 203 on alarm and 208 on return to normal, and
        // IN2 posts 202 and 207.
        assertEquals("Состояние Дверь Открыта", alarm("TREVOGA IN3", 203));
        assertFalse(prefs().getBoolean("in3_b", true));
        assertEquals("Состояние Дверь Норма", alarm("V NORME IN3", 208));
        assertTrue(prefs().getBoolean("in3_b", false));
        assertEquals("Состояние Вход 2 Авария", alarm("IN2 !!", 202));
        assertEquals("Состояние Вход 2 Норма", alarm("IN2 ON", 207));
        assertTrue(prefs().getBoolean("in2_b", false));
    }

    @Test
    public void inputNumberOutsideOneToFiveGivesNoNotification() {
        // Inputs 7 and 0 lie outside 1 to 5, so neither message posts any notification at all.
        alarm("TREVOGA IN7", 0);
        alarm("IN0 OF", 0);
        assertEquals(0, notifications().size());
    }

    @Test
    public void powerLostAndRestoredStoreVoltagesAndNotify() {
        // Both power messages store their two voltage readings under V_rele and B_rele.
        assertEquals("Пропало напряжение питания", alarm(at(24, 0, "NET PITANIYA", 15, "00.0", 20, "12.5"), 301));
        assertEquals("00.0", prefs().getString("V_rele", null));
        assertEquals("12.5", prefs().getString("B_rele", null));
        assertEquals("Появилось напряжение питания", alarm(at(24, 0, "EST PITANIE", 15, "12.1", 20, "12.6"), 302));
        assertEquals("12.1", prefs().getString("V_rele", null));
    }

    @Test
    public void insistentNotificationsRepeatWhenChosen() {
        alarm("ALERT T1=-05", 101);
        // Without b_agres_notif the insistent flag is off; the second alarm reuses id 101 and
        // replaces the first notification.
        assertEquals(0, notifications().getNotification(101).flags & Notification.FLAG_INSISTENT);
        prefs().edit().putBoolean("b_agres_notif", true).commit();
        alarm("ALERT T1=-07", 101);
        assertTrue((notifications().getNotification(101).flags & Notification.FLAG_INSISTENT) != 0);
    }

    @Test
    public void sendAndDeliveryResultsShowTheirToasts() {
        // The activity is built and fully set up before any of the broadcasts below are sent.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Object[][] results = {
                {"SENT_SMS_ACTION", Activity.RESULT_OK, "SMS отправлено"},
                {"SENT_SMS_ACTION", SmsManager.RESULT_ERROR_GENERIC_FAILURE, "SMS не отправлено: причиниы неизвестны"},
                {"SENT_SMS_ACTION", SmsManager.RESULT_ERROR_RADIO_OFF, "SMS не отправлено: радио модуль отключен"},
                {"SENT_SMS_ACTION", SmsManager.RESULT_ERROR_NULL_PDU, "SMS не отправлено: не верный формат"},
                {"SENT_SMS_ACTION", SmsManager.RESULT_ERROR_NO_SERVICE, null},
                {"DELIVERED_SMS_ACTION", Activity.RESULT_OK, "SMS доставлено"},
                {"DELIVERED_SMS_ACTION", Activity.RESULT_CANCELED, "SMS не доставлено"},
                {"DELIVERED_SMS_ACTION", SmsManager.RESULT_ERROR_GENERIC_FAILURE, null}};
        for (Object[] result : results) {
            // Resetting toasts makes a null expectation mean that this result code showed no
            // toast, not that an earlier toast was still there.
            ShadowToast.reset();
            // The result code travels as the initial code of the ordered broadcast.
            a.sendOrderedBroadcast(new Intent((String) result[0]), null, null, null, (Integer) result[1], null, null);
            idle();
            assertEquals(result[0] + " " + result[1], result[2], ShadowToast.getTextOfLatestToast());
        }
    }
}
