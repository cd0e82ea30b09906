package ru.gardevik.gardevik_v1;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telephony.SmsManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.Consumer;

/**
 * Test helper that plays the GSM module: it reads the command the app sent through Robolectric's
 * SmsManager shadow and answers with SMS_RECEIVED broadcasts carrying real SMS-DELIVER PDUs.
 */
final class Module {
    static final String PHONE = "+79001234567";

    private Module() {}

    static Application app() { return RuntimeEnvironment.getApplication(); }

    static SharedPreferences prefs() { return app().getSharedPreferences("mysettings", Context.MODE_PRIVATE); }

    /** Stores a device the way new_device saves it. */
    static void device(int relays, int inputs, int sensors, boolean guard) {
        prefs().edit().putString("name", "Дача").putString("phone_rele", PHONE).putInt("sp_rel", relays)
                .putInt("sp_in", inputs).putInt("sp_tempr", sensors).putBoolean("sw_ohr_en", guard).commit();
    }

    static ShadowSmsManager sms() { return shadowOf(SmsManager.getDefault()); }

    /** The last command sent to the module number, or null when none was sent. */
    static String sent() {
        ShadowSmsManager.TextSmsParams p = sms().getLastSentTextMessageParams();
        if (p == null) return null;
        if (!PHONE.equals(p.getDestinationAddress())) throw new AssertionError("sent to " + p.getDestinationAddress());
        sms().clearLastSentTextMessageParams();
        return p.getText();
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** The module answers. */
    static void reply(String text) { deliver(PHONE, text); }

    /** The module answers, and the screen's one-second poll for the reply runs once. */
    static void answer(String text, TimerTask poll) {
        reply(text);
        poll.run();
        idle();
    }

    /** One SMS_RECEIVED broadcast; a text in several parts carries a PDU for each part. */
    static void deliver(String from, String... parts) {
        Object[] pdus = new Object[parts.length];
        for (int i = 0; i < parts.length; i++) pdus[i] = pdu(from, parts[i], System.currentTimeMillis());
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        intent.putExtra("pdus", pdus);
        intent.putExtra("format", "3gpp");
        app().sendBroadcast(intent);
        idle();
    }

    /** Opens the screen, makes its request, and leaves the screen while the reply is awaited: the wait dialog closes. */
    static <T extends Activity> T leaveWhileWaiting(Class<T> screen, Consumer<T> request) {
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        request.accept(controller.get());
        AlertDialog wait = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(wait.isShowing());
        controller.pause().stop().destroy();
        assertFalse(wait.isShowing());
        return controller.get();
    }

    /** Whether the timer was cancelled: a cancelled Timer takes no new task. */
    static boolean cancelled(Timer timer) {
        try {
            timer.schedule(new TimerTask() { @Override public void run() {} }, 60000);
            return false;
        } catch (IllegalStateException e) {
            return true;
        }
    }

    /** A status text of the given length with each text placed at its index: at(10, 2, "+25"). */
    static String at(int length, Object... placed) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < length; i++) s.append(' ');
        for (int i = 0; i < placed.length; i += 2) {
            int from = (Integer) placed[i];
            String text = (String) placed[i + 1];
            s.replace(from, from + text.length(), text);
        }
        return s.toString();
    }

    /** An SMS-DELIVER PDU (3GPP TS 23.040) in UCS-2, with the service-centre time stamp in UTC. */
    static byte[] pdu(String from, String text, long millis) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x00); // no service centre address
        out.write(0x04); // SMS-DELIVER, no more messages to send
        String digits = from.replace("+", "");
        out.write(digits.length());
        out.write(0x91); // international number
        String padded = digits.length() % 2 == 0 ? digits : digits + "F";
        for (int i = 0; i < padded.length(); i += 2) {
            out.write(Character.digit(padded.charAt(i + 1), 16) << 4 | Character.digit(padded.charAt(i), 16));
        }
        out.write(0x00); // protocol identifier
        out.write(0x08); // UCS-2
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(millis);
        int[] stamp = {c.get(Calendar.YEAR) % 100, c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND), 0};
        for (int v : stamp) out.write((v % 10) << 4 | v / 10);
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        out.write(body.length);
        out.write(body, 0, body.length);
        return out.toByteArray();
    }
}
