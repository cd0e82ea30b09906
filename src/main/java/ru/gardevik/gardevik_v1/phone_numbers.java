/*
 * Manages five phone-number slots on a device that is controlled by SMS: each slot can be saved,
 * queried or deleted by texting a command to the number stored under phone_rele. A button press
 * sets current_num and sends the command through SmsManager. timer_start then shows a
 * non-cancelable progress dialog and polls once a second for the reply text kept in the shared
 * preferences under SMS_from_rele_Num. A recognised reply updates the slot's field, its stored
 * preference and the status line. Polling stops on the first handled reply or after 60 seconds,
 * and both paths close the dialog.
 */
package ru.gardevik.gardevik_v1;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.telephony.SmsManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

public class phone_numbers extends AppCompatActivity {
    int i;
    EditText phone_number[];
    TextView text_num_save, text_phone_numbers[];
    Button b_save_phone[], b_chek_phone[], b_del_phone[];
    private SharedPreferences mSettings;
    String phone;
    public static final String APP_PREF = "mysettings";
    /**
     * Commands come in three groups of five: indices 0-4 are save prefixes, 5-9 are queries and
     * 10-14 are deletes, so slot i uses i, i+5 and i+10.
     */
    String[] sms_nastr = {"Num1 ", "Num2 ", "Num3 ", "Num4 ", "Num5 ", "Num1?", "Num2?", "Num3?",
            "Num4?", "Num5?", "Num1 del", "Num2 del", "Num3 del", "Num4 del", "Num5 del"};
    String messageContent, st_deistv, s_phone_number[], text_num[];
    /**
     * Preference key for each slot, in the same order as the view arrays and sms_nastr; a missing
     * key loads as "+7".
     */
    String[] phone_values = {"adminphone", "phone2", "phone3", "phone4", "phone5"};
    private static final String ISNULL = "Entered, not all data";
    /**
     * Slot whose reply is awaited. It is set before timer_start and read by SMS_handler_Num on
     * every poll, so a reply is applied to whichever slot was requested last.
     */
    int current_num;

    CheckBox avto_zap_start;
    Boolean b_avto_zap_start;

    /**
     * timer1 polls for the reply, timer2 fires the 60-second timeout, and timer_prog refreshes the
     * dialog's elapsed-time text.
     */
    Timer timer1, timer2, timer_prog;
    TimerTask mTimerTask1, mTimerTask2, mTimerTask_prog;
    /**
     * Start time of the current wait, set by setDialog and used to compute the elapsed seconds.
     */
    Long time_current;

    final Context context = this;

    /**
     * Null while no dialog is showing; setDialog checks it so that a second dialog is not stacked
     * on the first.
     */
    private AlertDialog alertDialog_mess = null;

    /**
     * Builds the progress dialog from R.layout.progress and starts a one-second timer that
     * rewrites its message with the elapsed time.
     */
    public void setDialog(final String mess) {
        time_current = System.currentTimeMillis();
        View promptsView = LayoutInflater.from(context).inflate(R.layout.progress, null);
        AlertDialog.Builder mDialogBuilder = new AlertDialog.Builder(context);
        mDialogBuilder.setView(promptsView);
        mDialogBuilder.setCancelable(false);
        final TextView T_mess = (TextView) promptsView.findViewById(R.id.loading_msg);
        timer_prog = new Timer();
        class MyTimerTask_progress extends TimerTask {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Long time_timer = System.currentTimeMillis();
                        // Whole seconds since setDialog, padded to two digits: 7300 ms gives 7 and
                        // shows "07", while 65 stays "65".
                        Long time_razn_progess_bar = (time_timer - time_current) / 1000;
                        String s_razn = String.valueOf(time_razn_progess_bar);
                        if (s_razn.length() ==1){
                            s_razn = "0" + s_razn;}
                        T_mess.setText(mess +
                                "\nВремя ожидания до 1 минуты" +
                                "\nПрошло: " + s_razn + " сек.");
                    }
                });

            }
        }
        mTimerTask_prog = new MyTimerTask_progress();
        // The first tick has zero delay, so the text appears at once. Ticks run on the Timer's
        // thread, which is why the view update is posted with runOnUiThread.
        timer_prog.schedule(mTimerTask_prog, 0, 1000);
        // If show() throws, the field stays null and hideDialog has nothing to dismiss, but
        // timer_prog keeps ticking until hideDialog cancels it.
        if (alertDialog_mess == null) {
            try {
                alertDialog_mess = mDialogBuilder.show();
            } catch (Exception e) {
                alertDialog_mess = null;
            }
        }
    }

    /**
     * Expects setDialog to have run first, because timer_prog is created there. The timer is
     * cancelled before the dismiss so that no further text updates are posted.
     */
    public void hideDialog() {
        timer_prog.cancel();
            if (alertDialog_mess != null) {
                alertDialog_mess.dismiss();
                alertDialog_mess = null;
            }
    }


    /**
     * Returns true when the stored reply was recognised and applied. False means nothing usable
     * has arrived yet, and polling continues.
     */
    public boolean SMS_handler_Num(){
        boolean b = false;
        SharedPreferences.Editor ed = mSettings.edit();
        long sms_time_num = mSettings.getLong("date_time_sms_Num",0);
        long time_my = System.currentTimeMillis();
        // Age of the reply in whole seconds. A reply stamped 75000 ms ago gives 75, which is over
        // 60, so it is discarded and cleared. A missing timestamp defaults to 0, which makes any
        // reply count as stale.
        long razn = (time_my - sms_time_num) /1000;
        if (razn>60) {
            messageContent = "";
            ed.putString("SMS_from_rele_Num", "");
            ed.apply();
        }
        else {
            messageContent = mSettings.getString("SMS_from_rele_Num", "");
        }
        // The tests run in a fixed order: a text containing both "Num saved" and "Del" counts as a
        // save, and "+7" and "No num" are reached only if neither substring matched.
        if (messageContent.contains("Num saved")){

            // Persists the number that phone_save sent, not the reply text.
            ed.putString(phone_values[current_num], s_phone_number[current_num]);
            ed.apply();

            text_num_save.setTextColor(Color.GREEN);
            text_num_save.setText(text_num[current_num] + " сохранен");

            // Each branch clears the reply so that later polls and the next request do not handle
            // the same text again.
            ed.putString("SMS_from_rele_Num", "");
            ed.apply();
            b = true;
        } else  if (messageContent.contains("Del")){

            // A deleted slot goes back to "+7", the same default that onCreate loads for an empty
            // key.
            ed.putString(phone_values[current_num], "+7");
            ed.apply();
            phone_number[current_num].setText("+7");

            text_num_save.setTextColor(Color.RED);
            text_num_save.setText(text_num[current_num] + " удален");

            ed.putString("SMS_from_rele_Num", "");
            ed.apply();
            b = true;

        } else  if (messageContent.startsWith("+7")){
            phone_number[current_num].setTextColor(Color.GREEN);
            phone_number[current_num].setText(messageContent);
            ed.putString(phone_values[current_num], messageContent);
            ed.apply();
            text_num_save.setTextColor(Color.GREEN);
            text_num_save.setText(text_num[current_num] + " проверка выполнена");

            ed.putString("SMS_from_rele_Num", "");
            ed.apply();
            b = true;
        }else if (messageContent.equals("No num")){
            phone_number[current_num].setTextColor(Color.GREEN);
            phone_number[current_num].setText("Номер не задан");
            text_num_save.setTextColor(Color.GREEN);
            text_num_save.setText(text_num[current_num] + " проверка выполнена");

            ed.putString("SMS_from_rele_Num", "");
            ed.apply();
            b = true;
        }


        return b;
    }



    private static final String SENT = "SENT_SMS_ACTION";
    private static final String DELIVERED = "DELIVERED_SMS_ACTION";
    private static final String ACTION = "android.provider.Telephony.SMS_RECEIVED";
    /**
     * Receivers for the SENT and DELIVERED broadcasts raised by the PendingIntents below; they are
     * registered in onStart.
     */
    SendSMS sendSms = new SendSMS();
    DeliverySMS deliverySms = new DeliverySMS();


    /**
     * Sends the save command for slot i. For slot 2 holding +71234567891, the body is "Num3
     * +71234567891;".
     */
    public void sms_save_phone(int i) {
        // The PendingIntents broadcast the SENT and DELIVERED actions when the SMS leaves the
        // phone and when it is delivered, which lets the registered receivers react.
        PendingIntent sentPI = PendingIntent.getBroadcast(this, 0,
                new Intent(SENT), 0);
        PendingIntent deliveredPI = PendingIntent.getBroadcast(this, 0,
                new Intent(DELIVERED), 0);
        phone = mSettings.getString("phone_rele", "+7");
        SmsManager smsManager = SmsManager.getDefault();
        // Any send failure is reported only by this toast. The calling phone_save still starts the
        // 60-second wait afterwards.
        try {
            smsManager.sendTextMessage(phone, null, sms_nastr[i] +
                    s_phone_number[i] + ";", sentPI, deliveredPI);
            Toast.makeText(this, "SMS: " + sms_nastr[i] + s_phone_number[i] + ";", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "У приложения нет " +
                    "разрешения на отправку СМС", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * Sends the query command for slot i, taken from index i+5; slot 2 sends "Num3?".
     */
    public void sms_chek(int i) {
        PendingIntent sentPI = PendingIntent.getBroadcast(this, 0,
                new Intent(SENT), 0);
        PendingIntent deliveredPI = PendingIntent.getBroadcast(this, 0,
                new Intent(DELIVERED), 0);
        phone = mSettings.getString("phone_rele", "+7");
        SmsManager smsManager = SmsManager.getDefault();
        try {

            // The reply expected for this query is either a "+7..." number or "No num", which
            // SMS_handler_Num handles.
            smsManager.sendTextMessage(phone, null, sms_nastr[i + 5], sentPI, deliveredPI);
            Toast.makeText(this, "SMS: " + sms_nastr[i + 5], Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "У приложения нет " +
                    "разрешения на отправку СМС", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * Sends the delete command for slot i, taken from index i+10; slot 2 sends "Num3 del". A reply
     * containing "Del" confirms it.
     */
    public void sms_del(int i) {
        PendingIntent sentPI = PendingIntent.getBroadcast(this, 0,
                new Intent(SENT), 0);
        PendingIntent deliveredPI = PendingIntent.getBroadcast(this, 0,
                new Intent(DELIVERED), 0);
        phone = mSettings.getString("phone_rele", "+7");
        SmsManager smsManager = SmsManager.getDefault();
        try {
            smsManager.sendTextMessage(phone, null, sms_nastr[i + 10], sentPI, deliveredPI);
            Toast.makeText(this, "SMS: " + sms_nastr[i + 10], Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "У приложения нет " +
                    "разрешения на отправку СМС", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }


    /**
     * Maps the five save buttons to slots 0-4. Any other view id is ignored.
     */
    View.OnClickListener phoneOk = new View.OnClickListener() {

        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.b_save_phone:
                    phone_save(0);
                    break;
                case R.id.b_save_phone2:
                    phone_save(1);
                    break;
                case R.id.b_save_phone3:
                    phone_save(2);
                    break;
                case R.id.b_save_phone4:
                    phone_save(3);
                    break;
                case R.id.b_save_phone5:
                    phone_save(4);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Maps the five check buttons to slots 0-4 for a query.
     */
    View.OnClickListener phone_zap = new View.OnClickListener() {

        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.b_chek_phone:
                    phone_chek(0);
                    break;
                case R.id.b_chek_phone2:
                    phone_chek(1);
                    break;
                case R.id.b_chek_phone3:
                    phone_chek(2);
                    break;
                case R.id.b_chek_phone4:
                    phone_chek(3);
                    break;
                case R.id.b_chek_phone5:
                    phone_chek(4);
                    break;
                default:
                    break;
            }
        }
    };


/**
 * Maps the five delete buttons to slots 0-4.
 */
View.OnClickListener phone_del = new View.OnClickListener() {

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.b_del_phone:
                phone_del(0);
                break;
            case R.id.b_del_phone2:
                phone_del(1);
                break;
            case R.id.b_del_phone3:
                phone_del(2);
                break;
            case R.id.b_del_phone4:
                phone_del(3);
                break;
            case R.id.b_del_phone5:
                phone_del(4);
                break;
            default:
                break;
        }
    }
};

    /**
     * Sends only a number of exactly 12 characters that starts with "+7". "+71234567891" passes,
     * while the 11-character "+7123456789" shows the format hint instead; the digits themselves
     * are not checked.
     */
    protected void phone_save(int g) {
        st_deistv="Выполняется сохранение...";
        s_phone_number[g]=phone_number[g].getText().toString();
        if ((s_phone_number[g].length()==12)&&(s_phone_number[g].startsWith("+7"))) {
            sms_save_phone(g);
            // current_num is set before timer_start, whose first poll runs immediately.
            current_num=g;
            timer_start(st_deistv);

        } else {
            text_num_save.setTextColor(Color.RED);
            text_num_save.setText(text_num[g] +
                    " указан не верно, укажите в формате +71234567891");
        }
    }

    /**
     * Queries need no input check, since the number comes back from the device.
     */
    protected void phone_chek(int g) {
        st_deistv="Выполняется проверка...";
        current_num=g;
        sms_chek(g);
        timer_start(st_deistv);
    }

    protected void phone_del(int g) {
        st_deistv="Выполняется удаление...";
        current_num=g;
        sms_del(g);
        timer_start(st_deistv);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mSettings = getSharedPreferences(APP_PREF, MODE_PRIVATE);
        // The theme is set before super.onCreate so that it applies when the views are created.
        // b_theme true gives AppTheme, and false or missing gives DarkTheme.
        int theme = mSettings.getBoolean("b_theme", false) ? R.style.AppTheme : R.style.DarkTheme;
        setTheme(theme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_numbers);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        // The up arrow is handled in onOptionsItemSelected, which closes the screen.
        actionBar.setDisplayHomeAsUpEnabled(true);
        setTitle("Номера телефонов");
        mSettings=getSharedPreferences(APP_PREF, MODE_PRIVATE);

        text_num_save = (TextView) findViewById(R.id.text_num_saved);

        text_phone_numbers = new TextView[5];
        text_phone_numbers[0] = (TextView) findViewById(R.id.text_num1);
        text_phone_numbers[1] = (TextView) findViewById(R.id.text_num2);
        text_phone_numbers[2] = (TextView) findViewById(R.id.text_num3);
        text_phone_numbers[3] = (TextView) findViewById(R.id.text_num4);
        text_phone_numbers[4] = (TextView) findViewById(R.id.text_num5);

        phone_number = new EditText[5];
        phone_number[0] = (EditText) findViewById(R.id.admin_phone);
        phone_number[1] = (EditText) findViewById(R.id.phone2);
        phone_number[2] = (EditText) findViewById(R.id.phone3);
        phone_number[3] = (EditText) findViewById(R.id.phone4);
        phone_number[4] = (EditText) findViewById(R.id.phone5);

        b_save_phone = new Button[5];
        b_save_phone[0] = (Button) findViewById(R.id.b_save_phone);
        b_save_phone[1] = (Button) findViewById(R.id.b_save_phone2);
        b_save_phone[2] = (Button) findViewById(R.id.b_save_phone3);
        b_save_phone[3] = (Button) findViewById(R.id.b_save_phone4);
        b_save_phone[4] = (Button) findViewById(R.id.b_save_phone5);

        b_chek_phone = new Button[5];
        b_chek_phone[0] = (Button) findViewById(R.id.b_chek_phone);
        b_chek_phone[1] = (Button) findViewById(R.id.b_chek_phone2);
        b_chek_phone[2] = (Button) findViewById(R.id.b_chek_phone3);
        b_chek_phone[3] = (Button) findViewById(R.id.b_chek_phone4);
        b_chek_phone[4] = (Button) findViewById(R.id.b_chek_phone5);

        b_del_phone = new Button[5];
        b_del_phone[0] = (Button) findViewById(R.id.b_del_phone);
        b_del_phone[1] = (Button) findViewById(R.id.b_del_phone2);
        b_del_phone[2] = (Button) findViewById(R.id.b_del_phone3);
        b_del_phone[3] = (Button) findViewById(R.id.b_del_phone4);
        b_del_phone[4] = (Button) findViewById(R.id.b_del_phone5);

        avto_zap_start = (CheckBox) findViewById(R.id.ch_avto_zap_start);

        text_num=new String[5];
        // Filled per slot by phone_save with the text that was last validated.
        s_phone_number=new String[5];

        for (i=0;i<5;i++) {
            phone_number[i].setText(mSettings.getString(phone_values[i], "+7"));
            // The label texts are captured so that status messages name the slot, for example the
            // label followed by " сохранен".
            text_num[i]=text_phone_numbers[i].getText().toString();
            b_save_phone[i].setOnClickListener(phoneOk);
            b_chek_phone[i].setOnClickListener(phone_zap);
            b_del_phone[i].setOnClickListener(phone_del);
        }

        // The saved state is applied before the listener is attached, so restoring it does not
        // trigger a preference write.
        avto_zap_start.setChecked(mSettings.getBoolean("chek_avto_zap_start",false));
        avto_zap_start.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Stores the new checkbox state under chek_avto_zap_start, so the next onCreate
                // restores it.
                if (isChecked) {
                    SharedPreferences.Editor ed = mSettings.edit();
                    ed.putBoolean("chek_avto_zap_start",true);
                    ed.apply();
                } else{
                    SharedPreferences.Editor ed = mSettings.edit();
                    ed.putBoolean("chek_avto_zap_start",false);
                    ed.apply();
                }
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Closing the activity returns to the previous screen in the back stack.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // Registered here and unregistered in onStop, so a return to the screen registers them again.
    @Override
    protected void onStart() {
        super.onStart();
        registerReceiver(sendSms, new IntentFilter(SENT));
        registerReceiver(deliverySms, new IntentFilter(DELIVERED));
    }

    @Override
    protected void onStop() {
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered. The empty catch ignores that and any other error so that super.onStop
            // still runs.
            unregisterReceiver(sendSms);
            unregisterReceiver(deliverySms);
        } catch(Exception e){}
        super.onStop();
    }

    /**
     * Each call creates fresh Timers: timer1 polls every second starting at once, and timer2 fires
     * a single timeout after 60000 ms, the same 60 seconds that SMS_handler_Num treats as fresh.
     */
    public void timer_start(String st){
        // A reply that came after an earlier request timed out must not answer this one.
        mSettings.edit().putString("SMS_from_rele_Num", "").apply();
        setDialog(st);
        timer1 = new Timer();
        timer2 = new Timer();
        mTimerTask1 = new MyTimerTask1();
        mTimerTask2 = new MyTimerTask2();
        timer1.schedule(mTimerTask1, 0, 1000);
        timer2.schedule(mTimerTask2, 60000);
    }

    /**
     * The timeout path runs once after 60 seconds unless a handled reply cancels timer2 first. It
     * stops polling, closes the dialog and shows an error in red.
     */
    class MyTimerTask2 extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    timer1.cancel();
                    hideDialog();
                    text_num_save.setTextColor(Color.RED);
                    text_num_save.setText("Произошла ошибка, попробуйте еще раз");
                    timer2.cancel();
                }
            });
        }
    }

    /**
     * The polling task hands each check to the UI thread, because SMS_handler_Num updates views.
     * Both tasks run there, so a poll and the timeout never interleave.
     */
    class MyTimerTask1 extends TimerTask {

        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A handled reply ends the wait: the dialog closes and both timers are
                    // cancelled so the timeout message does not appear.
                    if (SMS_handler_Num()){
                        hideDialog();
                        timer2.cancel();
                        timer1.cancel();
                    }
                }
            });
        }
    }
}
