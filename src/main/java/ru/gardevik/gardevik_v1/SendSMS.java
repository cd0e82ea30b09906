/*
 * Reports how an SMS send went, as carried in the broadcast result code. Success and three
 * SmsManager error codes each produce a log line and a short toast.
 */
package ru.gardevik.gardevik_v1;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.util.Log;
import android.widget.Toast;

public class SendSMS extends BroadcastReceiver {

    private static final String MY_TAG = "MyTag";

    public void onReceive(Context context, Intent intent) {
        // Only these four codes are handled; any other result falls through the switch with no log
        // and no toast.
        switch (getResultCode()) {
            // Success uses the Activity constant because SmsManager reports a sent message with
            // that same value.
            case Activity.RESULT_OK:
                Log.i(MY_TAG, "SMS send");
                Toast.makeText(context, "SMS отправлено", Toast.LENGTH_SHORT).show();
                break;
            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                Log.i(MY_TAG, "unknown problems");
                Toast.makeText(context, "SMS не отправлено: причиниы неизвестны", Toast.LENGTH_SHORT).show();
                break;
            case SmsManager.RESULT_ERROR_RADIO_OFF:
                Log.i(MY_TAG, "modul is down");
                Toast.makeText(context, "SMS не отправлено: радио модуль отключен", Toast.LENGTH_SHORT).show();
                break;
            case SmsManager.RESULT_ERROR_NULL_PDU:
                Log.i(MY_TAG, "PDU error");
                Toast.makeText(context, "SMS не отправлено: не верный формат", Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
