/*
 * Turns the result code of a received broadcast into a log line and a short toast, one for success
 * and one for cancelled.
 */
package ru.gardevik.gardevik_v1;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

public class DeliverySMS extends BroadcastReceiver {

    private static final String MY_TAG = "MyTag";

    public void onReceive(Context context, Intent intent) {

        // The code comes from the broadcast result, not from the intent extras; any other value
        // leaves no log and no toast.
        switch (getResultCode()) {
            case Activity.RESULT_OK:
                Log.i(MY_TAG, "SMS delivered");
                Toast.makeText(context, "SMS доставлено", Toast.LENGTH_SHORT).show();
                break;
            case Activity.RESULT_CANCELED:
                Log.i(MY_TAG, "SMS not delivered");
                Toast.makeText(context, "SMS не доставлено", Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
