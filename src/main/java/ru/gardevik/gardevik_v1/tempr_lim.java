/*
 * Lets the user view, set and query two low/high temperature limit pairs on a remote relay by SMS,
 * and saves them in the "mysettings" preferences. An OK button checks its pair's two fields and
 * sends "TlimN=low high"; a query button sends "TlimN?". Each send starts a one-second poll of
 * SMS_handler_tlim, which reads a reply from the preference key "SMS_from_rele_Tlim", a 60-second
 * timeout and a progress dialog that counts elapsed seconds. The field current_num tells the
 * handler which pair the pending reply belongs to, and the field i tells Checkboxes which pair to
 * show or hide.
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
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

public class tempr_lim extends AppCompatActivity {
    /**
     * The activity itself, used as the context for the layout inflater and the dialog builder.
     */
    final Context context = this;


    /**
     * Registered in onStart for the SENT and DELIVERED actions that the pending intents of every
     * outgoing SMS broadcast.
     */
    SendSMS sendSms = new SendSMS();
    DeliverySMS deliverySms = new DeliverySMS();

    public static final String APP_PREF = "mysettings";  // Имя файла опций
    private SharedPreferences mSettings;

    /**
     * These action strings join the pending intents built in sms_lim and sms_lim_zap to the intent
     * filters in onStart.
     */
    private static final String SENT = "SENT_SMS_ACTION";
    private static final String DELIVERED = "DELIVERED_SMS_ACTION";
    /**
     * Null while no progress dialog is on screen; setDialog shows a new dialog only in that state.
     */
    private AlertDialog alertDialog_mess = null;

    String st_deistv, messageContent;
    /**
     * st_lim, edittextlim and textview_lim hold four entries, with pair n's low limit at 2n and
     * its high limit at 2n+1; the checkbox and button arrays hold one entry per pair.
     */
    String[] st_lim;
    Boolean[] b_chek;
    TextView[] textview_lim;
    EditText[] edittextlim;
    CheckBox[] checkBox_lim;
    Button[] b_zap_lim,  b_t_lim_ok;
    TextView text_lim_ok, text_tempr_lim2, textViewlim2, textViewlim1;
    /**
     * i is a shared pair index read by Checkboxes; current_num is the pair of the request now
     * waiting for a reply.
     */
    int i, i_tempr, current_num;
    String phone;
    TimerTask mTimerTask3, mTimerTask4, mTimerTask_prog;
    Timer timer3, timer4, timer_prog;
    /**
     * Preference keys in the same order as edittextlim, so values_t_lim[k] stores the text of
     * edittextlim[k].
     */
    String[] values_t_lim = {"tlim1low", "tlim1hi", "tlim2low", "tlim2hi"};
    String[] values_chek = {"t1chek", "t2chek"};
    /**
     * SMS prefixes indexed by pair; a set sends "Tlim1=" plus the limits, and a query sends
     * "Tlim1?".
     */
    String[] sms_tlim = {"Tlim1=", "Tlim2="};
    String[] sms_tlim_zap = {"Tlim1?", "Tlim2?"};
    /**
     * Start time of the current progress dialog, from which the elapsed seconds are counted.
     */
    Long time_current;



    /**
     * Shows a non-cancelable progress dialog and starts timer_prog, which rewrites its text once a
     * second from time zero with the elapsed seconds. Seconds are padded to two digits, so 7 shows
     * as "07" and 42 as "42". If show throws, alertDialog_mess stays null and the ticker still
     * runs.
     */
    public void setDialog(String mess) {
        //Общий диалог отображения процесса выполнения операций
        time_current = System.currentTimeMillis();

        LayoutInflater li_d = LayoutInflater.from(context);
        View promptsView = li_d.inflate(R.layout.progress, null);

        AlertDialog.Builder mDialogBuilder = new AlertDialog.Builder(context);

        mDialogBuilder.setView(promptsView);
        mDialogBuilder.setCancelable(false);

        TextView T_mess = (TextView) promptsView.findViewById(R.id.loading_msg);

        timer_prog = new Timer();

        class MyTimerTask_progress extends TimerTask {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Long time_timer = System.currentTimeMillis();
                        // Integer division truncates, so 7.9 s of waiting shows as 7.
                        Long time_razn_progess_bar = (time_timer - time_current) / 1000;

                        String s_razn = String.valueOf(time_razn_progess_bar);
                        if (s_razn.length() == 1) s_razn = "0" + s_razn;


                        T_mess.setText(mess + "\nВремя ожидания до 1 минуты\n" + "Прошло: " + s_razn + " сек.");
                    }
                });
            }
        }
        mTimerTask_prog = new MyTimerTask_progress();
        timer_prog.schedule(mTimerTask_prog, 0, 1000);
        if (alertDialog_mess == null)
            try {
                alertDialog_mess = mDialogBuilder.show();
            } catch (Exception e) {
                alertDialog_mess=null;
            }
    }

    /**
     * Must follow setDialog, because timer_prog is only created there.
     */
    public void hideDialog() {
        timer_prog.cancel();
        if (alertDialog_mess != null) {
            alertDialog_mess.dismiss();
            alertDialog_mess = null;
        }
    }


    /**
     * Returns true once a reply has been handled, which stops the poll; false keeps it polling.
     * The stored reply counts only if its timestamp "date_time_sms_Tlim" is at most 60 whole
     * seconds old. With no stored timestamp the default 0 makes the age huge, so the reply is
     * cleared.
     */
    public boolean SMS_handler_tlim(){
        boolean b = false;
        SharedPreferences.Editor ed = mSettings.edit();

        long sms_time_tlim =  mSettings.getLong("date_time_sms_Tlim", 0);
        long time_my = System.currentTimeMillis();
        // Integer seconds: an age of 60.9 s becomes 60, which is not above 60, so the reply is
        // still used; 61 s is discarded.
        if ((time_my-sms_time_tlim)/1000>60) {
            messageContent="";
            ed.putString("SMS_from_rele_Tlim", "");
            ed.apply();
        }
        else messageContent = mSettings.getString("SMS_from_rele_Tlim", "");

        // Confirmation of a set: the values sent from st_lim become the saved limits of
        // current_num, and its checkbox is stored as checked.
        if (messageContent.equals("Tlim OK")) {
            ed.putString(values_t_lim[current_num*2], st_lim[current_num*2]);
            ed.putString(values_t_lim[current_num*2+1], st_lim[current_num*2+1]);
            ed.putBoolean(values_chek[current_num], true);
            ed.apply();
            text_lim_ok.setTextColor(Color.GREEN);
            text_lim_ok.setText("Пределы сохранены");
            ed.putString("SMS_from_rele_Tlim", "");
            ed.apply();
            b=  true;
        } else if (messageContent.equals("Tlim ER")){
            text_lim_ok.setTextColor(Color.RED);
            text_lim_ok.setText("Произошла ошибка, задайте корректно пределы, обратитесь к инструкции");
            ed.putString("SMS_from_rele_Tlim", "");
            ed.apply();
            b=  true;
        } else if (messageContent.contains("=")) {
            // "TlimN=<low> <high>", each limit one or more characters, e.g. "Tlim1=5 25"
            String[] lim = messageContent.substring(messageContent.indexOf('=') + 1).trim().split(" +");
            String s_t1 = lim[0];
            String s_t2 = lim[1];

            // A reply of 95 for both limits is shown as no limits set and is not saved. The "--"
            // it puts in the fields fails the number check in set_lim, so pressing OK next reports
            // that no limits are set.
            if (s_t1.equals("95") && s_t2.equals("95")) {
                s_t1 = "--";
                s_t2 = "--";
                edittextlim[current_num*2].setTextColor(Color.BLUE);
                edittextlim[current_num*2].setText(s_t1);
                edittextlim[current_num*2+1].setTextColor(Color.BLUE);
                edittextlim[current_num*2+1].setText(s_t2);
                text_lim_ok.setTextColor(Color.BLUE);
                text_lim_ok.setText("Пределы не заданы");
            } else {
                // Any other pair of values read back is shown in green and saved as that pair's
                // limits, with its checkbox stored as checked.
                edittextlim[current_num*2].setTextColor(Color.GREEN);
                edittextlim[current_num*2].setText(s_t1);
                edittextlim[current_num*2+1].setTextColor(Color.GREEN);
                edittextlim[current_num*2+1].setText(s_t2);
                ed.putString(values_t_lim[current_num*2], s_t1);
                ed.putString(values_t_lim[current_num*2+1], s_t2);
                ed.putBoolean(values_chek[current_num], true);
                ed.apply();
                text_lim_ok.setTextColor(Color.GREEN);
                text_lim_ok.setText("Пределы проверены и сохранены");
            }
            // Each handled branch clears the stored reply, so the next tick of the poll does not
            // handle it again.
            ed.putString("SMS_from_rele_Tlim", "");
            ed.apply();
            b=  true;
        }
        return b;
    }


    /**
     * Sends pair i's limits from st_lim to the relay number stored under "phone_rele", or to "+7"
     * if none is stored. Any exception from sending, such as a SecurityException without the SMS
     * permission, is caught and shown as a toast.
     */
    public void sms_lim(int i) {
        PendingIntent sentPI = PendingIntent.getBroadcast(this, 0,
                new Intent(SENT), 0);
        PendingIntent deliveredPI = PendingIntent.getBroadcast(this, 0,
                new Intent(DELIVERED), 0);

        phone = mSettings.getString("phone_rele", "+7");

        SmsManager smsManager = SmsManager.getDefault();
        try {
            // With i = 1, st_lim[2] = "-5" and st_lim[3] = "30", the text is "Tlim2=-5 30".
            smsManager.sendTextMessage(phone, null, sms_tlim[i] + st_lim[i * 2] + " " + st_lim[i*2+1], sentPI, deliveredPI);
            Toast.makeText(this, "SMS: " + sms_tlim[i] + st_lim[i * 2] + " " + st_lim[i*2+1], Toast.LENGTH_LONG).show();

        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "У приложения нет разрешения на отправку СМС", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * Sends the query for pair i, such as "Tlim1?", and the reply comes back through
     * SMS_handler_tlim.
     */
    public void sms_lim_zap(int i) {
        PendingIntent sentPI = PendingIntent.getBroadcast(this, 0,
                new Intent(SENT), 0);
        PendingIntent deliveredPI = PendingIntent.getBroadcast(this, 0,
                new Intent(DELIVERED), 0);

        phone = mSettings.getString("phone_rele", "+7");

        SmsManager smsManager = SmsManager.getDefault();
        try {
            smsManager.sendTextMessage(phone, null, sms_tlim_zap[i], sentPI, deliveredPI);
            Toast.makeText(this, "SMS: " + sms_tlim_zap[i], Toast.LENGTH_LONG).show();

        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "У приложения нет разрешения на отправку СМС", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * Fields are copied to st_lim before sending, so a later "Tlim OK" saves exactly the values
     * that were sent.
     */
    protected void set_lim(int i)
    {
        st_deistv = "Выполняется установка пределов...";

        st_lim[i*2] = edittextlim[i*2].getText().toString();
        st_lim[i*2+1] = edittextlim[i*2+1].getText().toString();
        // The SMS is sent only when both fields hold whole numbers and the high limit is strictly
        // above the low one. Otherwise only the status text changes: an empty field or the "--"
        // of "no limits set" counts as not filled.
        if (st_lim[i*2].matches("-?[0-9]+") && st_lim[i*2+1].matches("-?[0-9]+")) {
            int low_lim = Integer.parseInt(st_lim[i*2]);
            int hi_lim = Integer.parseInt(st_lim[i*2+1]);
            // With a low of "10" and a high of "5", or equal values, no SMS is sent and the error
            // text is shown.
            if (hi_lim > low_lim) {
                sms_lim(i);
                // current_num must be set before timer_start, because the first poll tick runs at
                // once and reads it.
                current_num = i;
                timer_start(st_deistv);
            }
            else {
                text_lim_ok.setTextColor(Color.RED);
                text_lim_ok.setText("Пределы заданы не корректно, верхний предел должен быть выше нижнего");
            }
        }
        else {
            text_lim_ok.setTextColor(Color.RED);
            text_lim_ok.setText("Пределы не заданы, укажите значения пределов");
        }
    }

    /**
     * Sets current_num, sends the query and waits; the reply's values fill the fields through
     * SMS_handler_tlim.
     */
    protected void tlim_chek(int i)
    {
        st_deistv = "Выполняется запрос пределов...";
        current_num = i;
        sms_lim_zap(i);
        timer_start(st_deistv);
    }

    /**
     * Reads the field i rather than a parameter, so callers set i first. Hiding uses INVISIBLE, so
     * the hidden controls keep their space in the layout.
     */
    protected void Checkboxes()
    {
        if (checkBox_lim[i].isChecked()) {
            b_zap_lim[i].setVisibility(View.VISIBLE);
            b_t_lim_ok[i].setVisibility(View.VISIBLE);
            textview_lim[i*2].setVisibility(View.VISIBLE);
            textview_lim[i*2+1].setVisibility(View.VISIBLE);
            edittextlim[i*2].setVisibility(View.VISIBLE);
            edittextlim[i*2+1].setVisibility(View.VISIBLE);
        }
        else {
            b_zap_lim[i].setVisibility(View.INVISIBLE);
            b_t_lim_ok[i].setVisibility(View.INVISIBLE);
            textview_lim[i*2].setVisibility(View.INVISIBLE);
            textview_lim[i*2+1].setVisibility(View.INVISIBLE);
            edittextlim[i*2].setVisibility(View.INVISIBLE);
            edittextlim[i*2+1].setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Preferences are read before super.onCreate so that setTheme takes effect before any view
        // is created. When "b_theme" is true the theme is AppTheme; when it is false or missing,
        // DarkTheme.
        mSettings = getSharedPreferences(APP_PREF, MODE_PRIVATE);
        int theme = mSettings.getBoolean("b_theme", false) ? R.style.AppTheme : R.style.DarkTheme;
        setTheme(theme);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tempr_lim);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        setTitle("Пределы температуры");

        mSettings = getSharedPreferences(APP_PREF, MODE_PRIVATE);

        text_lim_ok=(TextView) findViewById(R.id.text_lim_ok);

        checkBox_lim = new CheckBox[2];
        checkBox_lim[0]=(CheckBox)findViewById(R.id.checkBox_lim1);
        checkBox_lim[1]=(CheckBox)findViewById(R.id.checkBox_lim2);

        edittextlim = new EditText[4];
        edittextlim[0]=(EditText)findViewById(R.id.lim1_low);
        edittextlim[1]=(EditText)findViewById(R.id.lim1_high);
        edittextlim[2]=(EditText)findViewById(R.id.lim2_low);
        edittextlim[3]=(EditText)findViewById(R.id.lim2_high);

        textview_lim = new TextView[4];
        textview_lim[0]=(TextView)findViewById(R.id.text_low_t1);
        textview_lim[1]=(TextView)findViewById(R.id.text_hi_t1);
        textview_lim[2]=(TextView)findViewById(R.id.text_low_t2);
        textview_lim[3]=(TextView)findViewById(R.id.text_hi_t2);

        text_tempr_lim2=(TextView)findViewById(R.id.text_zadat_lim2);
        textViewlim2=(TextView)findViewById(R.id.textViewlim2);
        textViewlim1=(TextView)findViewById(R.id.textViewlim1);

        b_t_lim_ok = new Button[2];
        b_t_lim_ok[0]=(Button)findViewById(R.id.btnOk1);
        b_t_lim_ok[1]=(Button)findViewById(R.id.btnOk2);
        b_zap_lim = new Button[2];
        b_zap_lim[0]=(Button)findViewById(R.id.b_zap_lim);
        b_zap_lim[1]=(Button)findViewById(R.id.b_zap_lim2);

        st_lim = new String[4];
        b_chek = new Boolean[2];

        // "sp_tempr" of 1 hides the second sensor's labels and 2 shows them; any other value,
        // including the default 0, leaves the layout as inflated.
        i_tempr = mSettings.getInt("sp_tempr",0);
        if (i_tempr==1) {
            textViewlim1.setText(mSettings.getString("t_t1","Температура 1, °С"));
            text_tempr_lim2.setVisibility(View.INVISIBLE);
            textViewlim2.setVisibility(View.INVISIBLE);
            textview_lim[2].setVisibility(View.INVISIBLE);
            textview_lim[3].setVisibility(View.INVISIBLE);
        }
        else if  (i_tempr==2)
        {
            text_tempr_lim2.setVisibility(View.VISIBLE);
            textViewlim2.setVisibility(View.VISIBLE);
            checkBox_lim[1].setVisibility(View.VISIBLE);

            textViewlim2.setText(mSettings.getString("t_t2","Температура 2, °С"));
            textViewlim1.setText(mSettings.getString("t_t1","Температура 1, °С"));

        }

        // Each field gets its stored limit, or stays empty if there is none.
        for (i = 0; i < 4; i++) {
            edittextlim[i].setText(mSettings.getString(values_t_lim[i], ""));
        }

        for (i = 0; i < 2; i++) {
            checkBox_lim[i].setOnClickListener(chkboxes);
            b_zap_lim[i].setOnClickListener(chkboxes);
            b_t_lim_ok[i].setOnClickListener(chkboxes);


            // setChecked does not fire the click listener, so Checkboxes is called directly for
            // the pair that the loop put in i.
            checkBox_lim[i].setChecked(mSettings.getBoolean(values_chek[i], false));
            Checkboxes();
        }

    }

    /**
     * The action bar's home arrow closes this screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * One listener for all six controls, told apart by view id. Checkboxes set i before Checkboxes
     * runs; the query and OK buttons pass their pair index directly.
     */
    View.OnClickListener chkboxes = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()) {

                case R.id.checkBox_lim1:
                    i=0;
                    Checkboxes();
                    break;

                case R.id.checkBox_lim2:
                    i=1;
                    Checkboxes();
                    break;

                case R.id.b_zap_lim:
                    tlim_chek(0);
                    break;

                case  R.id.b_zap_lim2:
                    tlim_chek(1);
                    break;

                case R.id.btnOk1:
                    set_lim(0);
                    break;

                case  R.id.btnOk2:
                    set_lim(1);
                    break;

            }
        }
    };

    // The receivers are registered here and unregistered in onStop, so a return to the screen
    // registers them again.
    @Override
    protected void onStart() {
        super.onStart();
        registerReceiver(sendSms,new IntentFilter(SENT));
        registerReceiver(deliverySms,new IntentFilter(DELIVERED));
    }

    /**
     * Exceptions are ignored, for example when a receiver was not registered.
     */
    @Override
    protected void onStop() {
        try {
            unregisterReceiver(sendSms);
            unregisterReceiver(deliverySms);
        } catch (Exception e){}
        super.onStop();
    }


    public void timer_start( String st ){
        // A reply that came after an earlier request timed out must not answer this one.
        mSettings.edit().putString("SMS_from_rele_Tlim", "").apply();
        setDialog(st);
        // timer3 polls every second starting now, and timer4 fires once after 60000 ms, the same
        // minute the dialog text names. Whichever finishes first cancels the other.
        timer3 = new Timer();
        timer4 = new Timer();
        mTimerTask3 = new MyTimerTask3();
        mTimerTask4 = new MyTimerTask4();
        timer3.schedule(mTimerTask3, 0, 1000);
        timer4.schedule(mTimerTask4,  60000);
    }

    /**
     * Timeout path: no reply was handled within 60 seconds, so it stops the poll, closes the
     * dialog and reports an error.
     */
    class MyTimerTask4 extends TimerTask {
        @Override
        public void run() {
            // Timer tasks run on a background thread, and views may only be touched on the UI
            // thread.
            runOnUiThread(new Runnable() {
                public void run() {
                    timer3.cancel();
                    hideDialog();

                    text_lim_ok.setTextColor(Color.RED);
                    text_lim_ok.setText("Произошла ошибка, попробуйте еще раз");


                    timer4.cancel();
                }
            });
        }
    }

    /**
     * Each second it runs SMS_handler_tlim on the UI thread, and a true result stops both timers
     * and closes the dialog.
     */
    class MyTimerTask3 extends TimerTask {
        @Override
        public void run() {

            runOnUiThread(new Runnable() {
                public void run() {
                    if (SMS_handler_tlim()){
                        hideDialog();
                        timer4.cancel();
                        timer3.cancel();
                    }
                }
            });
        }
    }
}
