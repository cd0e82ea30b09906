/*
 * Lets the user set, over SMS, the mode of up to five relay inputs. Each input has a
 * guard/round-the-clock switch, a normally-open/normally-closed switch and a button that texts
 * "Cfg1<n>=<inv><ohr>" to the number saved as phone_rele, while a query button sends "Cfg?".
 * Sending a request calls prog_bar, whose timer_start opens a modal progress dialog, polls every
 * second and times out after 60 s. The poll reads the reply stored in the shared settings under
 * SMS_from_rele_sost_in with its timestamp, and SMS_handler_in_sost decides whether that reply
 * ends the wait. Switch states live in two Boolean arrays and reach the settings only when the
 * relay confirms or reports them.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

public class settings_dop extends AppCompatActivity {

    public static final String APP_PREF = "mysettings"; // Имя файла настроек
    /**
     * timer1 polls for the reply each second and timer2 fires the timeout. timer_start creates
     * both anew, and they are cancelled together once the wait ends.
     */
    Timer timer1;
    Timer timer2;
    /**
     * timer_prog refreshes the elapsed-time text inside the progress dialog.
     */
    Timer timer_prog;
    TimerTask mTimerTask1;
    TimerTask mTimerTask2;
    TimerTask mTimerTask_prog;
    private SharedPreferences mSettings;
    /**
     * The activity itself, used as the Context for inflating and building the dialog.
     */
    final Context context = this;
    TextView[] text;
    Switch[] switch_ohr;
    Switch[] switch_invert;
    FrameLayout[] frame_in;
    Button[] zadat_sost;
    /**
     * Checked state of each input's two switches, index 0 to 4, where true means round-the-clock
     * or normally open. They follow the switches at once but reach the settings only on a relay
     * reply.
     */
    Boolean[] b_sost_switch_ohr;
    Boolean[] b_sost_switch_invert;
    /**
     * Settings keys indexed like the view arrays: entry i belongs to input i+1 and holds its
     * display name, its guard-mode flag or its contact-type flag.
     */
    String[] text_values = new String[]{"t_in1", "t_in2", "t_in3", "t_in4", "t_in5"};
    String[] b_sw_in_ohr_values = new String[]{"b_sw_in1_ohr", "b_sw_in2_ohr", "b_sw_in3_ohr", "b_sw_in4_ohr", "b_sw_in5_ohr"};
    String[] b_sw_in_invert_values = new String[]{"b_sw_in1_invert", "b_sw_in2_invert", "b_sw_in3_invert", "b_sw_in4_invert", "b_sw_in5_invert"};
    int theme;
    TextView text_in_save;
    Button zapr_all;
    /**
     * Number of inputs the relay has, read from sp_in. Only that many rows are shown and wired.
     */
    int i_in;
    int i_tempr;
    int i_rel;
    int t_avto;
    /**
     * Index (0 to 4) of the input whose configuration SMS awaits an OK. SMS_handler_in_sost saves
     * that input's switches when the OK arrives.
     */
    int in_number;
    int i;
    private static final String ACTION = "android.provider.Telephony.SMS_RECEIVED";
    private static final String SENT = "SENT_SMS_ACTION";
    private static final String DELIVERED = "DELIVERED_SMS_ACTION";
    private static final String ISNULL = "Entered, not all data";
    /**
     * Only one progress dialog is shown at a time, and null means none is open.
     */
    private AlertDialog alertDialog_mess = null;
    String messageContent;
    /**
     * Start of the current wait, from which the dialog counts elapsed seconds.
     */
    Long time_current;

    /**
     * Shows a non-cancellable progress dialog and starts timer_prog, which rewrites the message
     * each second with the seconds since this call, padded to two digits: 5 s gives "05" and 42 s
     * gives "42". If a dialog is already open it is kept and only the new timer starts. A failure
     * in show leaves alertDialog_mess null, so a later call can try again.
     */
    public void setDialog(String mess) {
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

                // Timer tasks run on the timer's own thread, so the text change is posted to the
                // UI thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        Long time_timer = System.currentTimeMillis();
                        Long time_razn_progess_bar = (time_timer - time_current) / 1000;
                        String s_razn = String.valueOf(time_razn_progess_bar);
                        if (s_razn.length() == 1) {
                            s_razn = "0" + s_razn;
                        }
                        T_mess.setText(mess + "\n" + "Время ожидания до 1 минуты" + "\n" + "Прошло: " + s_razn + " сек.");
                    }
                });
            }
        }

        mTimerTask_prog = new MyTimerTask_progress();
        timer_prog.schedule(mTimerTask_prog, 0, 1000);
        if (alertDialog_mess == null) {
            try {
                alertDialog_mess = mDialogBuilder
                        .show();
            } catch (Exception e) {
                alertDialog_mess = null;
            }
        }
    }

    /**
     * Stops the elapsed-time updates and closes the dialog. It expects setDialog to have created
     * timer_prog first. Clearing alertDialog_mess lets the next setDialog show a new dialog.
     */
    public void hideDialog() {
        timer_prog.cancel();
        if (alertDialog_mess != null) {
            alertDialog_mess.dismiss();
            alertDialog_mess = null;
        }

    }

    /**
     * Called each second by the poll and returns true when the stored reply ended the wait. A
     * reply is either an exact "OK", confirming the single input in in_number, or ten characters
     * reporting all five inputs. Any other content returns false, and the poll goes on until the
     * timeout.
     */
    public boolean SMS_handler_in_sost() {
        boolean b = false;
        SharedPreferences.Editor ed = mSettings.edit();
        long sms_time_sost_in = mSettings.getLong("date_time_sms_sost_in", 0);
        long time_my = System.currentTimeMillis();
        // Replies older than 60 s are dropped and cleared. A reply stored at 10 000 ms and read at
        // 71 000 ms gives 61 > 60, so messageContent becomes empty. At exactly 60 s the integer
        // division still gives 60, and the reply counts.
        if ((time_my - sms_time_sost_in) / 1000 > 60) {
            messageContent = "";
            ed.putString("SMS_from_rele_sost_in", "");
            ed.apply();
        } else {
            messageContent = mSettings.getString("SMS_from_rele_sost_in", "");
        }
        // An OK commits the current in-memory switch states of the input being configured, which
        // are the states the sent SMS encoded.
        if (messageContent.equals("OK")) {
            ed.putBoolean(b_sw_in_ohr_values[in_number], b_sost_switch_ohr[in_number]);
            ed.putBoolean(b_sw_in_invert_values[in_number], b_sost_switch_invert[in_number]);
            ed.apply();
            // Green marks success.
            text_in_save.setTextColor(Color.GREEN);
            // Shows the input's saved name, falling back to its label text.
            text_in_save.setText(mSettings.getString(text_values[in_number], text[in_number].getText().toString()) + " сконфигурирован");
            // The reply is cleared so that the same OK is not handled twice.
            ed.putString("SMS_from_rele_sost_in", "");
            ed.apply();
            b = true;
        } else {
            // Ten characters hold one pair per input, contact type first and then guard mode,
            // where '0' means checked and '1' unchecked; any other character leaves that flag
            // unchanged. For "0110000000", input 1 becomes normally open (true) with guard mode
            // (false), and inputs 2 to 5 become true for both flags.
            if (messageContent.length() == 10) {
                for (int i = 0; i < 5; i++) {
                    char in_sost_inv = messageContent.charAt(i * 2);
                    char in_sost_ohr = messageContent.charAt(i * 2 + 1);
                    if (in_sost_ohr == '1') {
                        b_sost_switch_ohr[i] = false;
                        ed.putBoolean(b_sw_in_ohr_values[i], false);
                        ed.apply();

                    } else if (in_sost_ohr == '0') {
                        b_sost_switch_ohr[i] = true;
                        ed.putBoolean(b_sw_in_ohr_values[i], true);
                        ed.apply();

                    }
                    if (in_sost_inv == '1') {
                        b_sost_switch_invert[i] = false;
                        ed.putBoolean(b_sw_in_invert_values[i], false);
                        ed.apply();

                    } else if (in_sost_inv == '0') {
                        b_sost_switch_invert[i] = true;
                        ed.putBoolean(b_sw_in_invert_values[i], true);
                        ed.apply();
                    }
                    // Updating the switches displays the reported state. Where a switch has the
                    // listener attached, this also runs in_switches, which relabels it.
                    switch_ohr[i].setChecked(b_sost_switch_ohr[i]);
                    switch_invert[i].setChecked(b_sost_switch_invert[i]);
                }
                text_in_save.setTextColor(Color.GREEN);
                text_in_save.setText("Конфигурация входов проверена и отображена выше");
                ed.putString("SMS_from_rele_sost_in", "");
                ed.apply();
                b = true;
            }
        }
        return b;
    }

    /**
     * Sends the configuration of one input, with i counted from 1, as "Cfg1" + i + "=" + contact
     * digit + guard digit. For input 2 set to round-the-clock and normally closed, the caller
     * passes ohr "0" and inv "1", giving "Cfg12=10". The sent and delivered intents go to the
     * receivers registered in onCreate. A failure to send, such as a missing permission, is caught
     * and reported in a toast.
     */
    public void sms_in_sost(int i, String s_b_ohr, String s_b_inv) {

        PendingIntent sentPI = PendingIntent.getBroadcast(this, 0, new Intent(SENT), 0);
        PendingIntent deliveredPI = PendingIntent.getBroadcast(this, 0, new Intent(DELIVERED), 0);
        // The number defaults to "+7" when none is saved.
        String phone = mSettings.getString("phone_rele", "+7");
        SmsManager smsManager = SmsManager.getDefault();
        try {
            smsManager.sendTextMessage(phone, null, "Cfg1" + i + "=" + s_b_inv + s_b_ohr, sentPI, deliveredPI);
            Toast.makeText(this, "SMS: Cfg1" + i + "=" + s_b_inv + s_b_ohr, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "У приложения нет разрешения на отправку СМС", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * Sends "Cfg?", which asks the relay to report all five inputs. SMS_handler_in_sost decodes
     * the ten-character reply.
     */
    public void sms_chek_in() {

        PendingIntent sentPI = PendingIntent.getBroadcast(this, 0, new Intent(SENT), 0);
        PendingIntent deliveredPI = PendingIntent.getBroadcast(this, 0, new Intent(DELIVERED), 0);
        String phone = mSettings.getString("phone_rele", "+7");
        SmsManager smsManager = SmsManager.getDefault();
        try {
            smsManager.sendTextMessage(phone, null, "Cfg?", sentPI, deliveredPI);
            Toast.makeText(this, "SMS: Cfg?", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "У приложения нет разрешения на отправку СМС", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * Called by the switch listener. ohr_inv 0 selects the guard-mode switch of input sw_number,
     * and any other value selects its contact-type switch. It records the new state in memory only
     * and sets the matching label, without sending or saving anything.
     */
    public void in_switches(Boolean sost, int sw_number, int ohr_inv) {
        if (ohr_inv == 0) {
            b_sost_switch_ohr[sw_number] = sost;
            if (sost) {
                switch_ohr[sw_number].setText("Круглосуточный");
            } else {
                switch_ohr[sw_number].setText("Охранный");
            }
        } else {
            b_sost_switch_invert[sw_number] = sost;
            if (sost) {
                switch_invert[sw_number].setText("Нормально-разомкнутый");
            } else {
                switch_invert[sw_number].setText("Нормально-замкнутый");
            }
        }
    }

    /**
     * Picks the dialog text: "zapr" marks the all-inputs query, and any other value is taken as
     * the name of the input being configured. It then starts the wait.
     */
    protected void prog_bar(String s_in) {
        String st_deistv;
        if (s_in.equals("zapr")) {
            st_deistv = "Выполняется запрос конфигурации входов";
        } else {
            st_deistv = "Выполняется конфигурирование " + s_in + "...";
        }
        timer_start(st_deistv);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Settings are read before super.onCreate so that the theme is set first: b_theme true
        // picks AppTheme, while false or a missing key picks DarkTheme.
        mSettings = getSharedPreferences(APP_PREF, Context.MODE_PRIVATE);
        theme = mSettings.getBoolean("b_theme", false) ? R.style.AppTheme : R.style.DarkTheme;
        setTheme(theme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_dop);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        setTitle("Настройка входов");
        // Registered here and unregistered in onStop, which also finishes the screen, so each
        // instance registers and removes them once.
        registerReceiver(sendSms, new IntentFilter(SENT));
        registerReceiver(deliverySms, new IntentFilter(DELIVERED));
        // Views for the five inputs, in row order, so index i in every array is input i+1.
        text = new TextView[5];
        text[0] = (TextView) findViewById(R.id.textView10);
        text[1] = (TextView) findViewById(R.id.textView11);
        text[2] = (TextView) findViewById(R.id.textView12);
        text[3] = (TextView) findViewById(R.id.textView13);
        text[4] = (TextView) findViewById(R.id.textView14);
        switch_ohr = new Switch[5];
        switch_ohr[0] = (Switch) findViewById(R.id.Switch);
        switch_ohr[1] = (Switch) findViewById(R.id.Switch3);
        switch_ohr[2] = (Switch) findViewById(R.id.Switch5);
        switch_ohr[3] = (Switch) findViewById(R.id.Switch7);
        switch_ohr[4] = (Switch) findViewById(R.id.Switch9);
        switch_invert = new Switch[5];
        switch_invert[0] = (Switch) findViewById(R.id.Switch2);
        switch_invert[1] = (Switch) findViewById(R.id.Switch4);
        switch_invert[2] = (Switch) findViewById(R.id.Switch6);
        switch_invert[3] = (Switch) findViewById(R.id.Switch8);
        switch_invert[4] = (Switch) findViewById(R.id.Switch10);
        frame_in = new FrameLayout[5];
        frame_in[0] = (FrameLayout) findViewById(R.id.frame1);
        frame_in[1] = (FrameLayout) findViewById(R.id.frame2);
        frame_in[2] = (FrameLayout) findViewById(R.id.frame3);
        frame_in[3] = (FrameLayout) findViewById(R.id.frame4);
        frame_in[4] = (FrameLayout) findViewById(R.id.frame5);
        zadat_sost = new Button[5];
        zadat_sost[0] = (Button) findViewById(R.id.but_in1);
        zadat_sost[1] = (Button) findViewById(R.id.but_in2);
        zadat_sost[2] = (Button) findViewById(R.id.but_in3);
        zadat_sost[3] = (Button) findViewById(R.id.but_in4);
        zadat_sost[4] = (Button) findViewById(R.id.but_in5);
        zapr_all = (Button) findViewById(R.id.button_all_in);
        text_in_save = (TextView) findViewById(R.id.text_in_save);

        // The loop below indexes five-element arrays, so sp_in must lie between 0 and 5.
        i_in = mSettings.getInt("sp_in", 0);
        b_sost_switch_ohr = new Boolean[5];
        b_sost_switch_invert = new Boolean[5];

        // Missing keys read as false, meaning guard mode and normally closed.
        for (i = 0; i < 5; i++) {
            b_sost_switch_ohr[i] = mSettings.getBoolean(b_sw_in_ohr_values[i], false);
            b_sost_switch_invert[i] = mSettings.getBoolean(b_sw_in_invert_values[i], false);
        }

        // One listener serves all ten switches. It maps each id to an input index and to 0 for
        // guard mode or 1 for contact type.
        CompoundButton.OnCheckedChangeListener in_sw_listener = new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                switch (buttonView.getId()) {
                    case (R.id.Switch):
                        in_switches(isChecked, 0, 0);
                        break;
                    case (R.id.Switch2):
                        in_switches(isChecked, 0, 1);
                        break;
                    case (R.id.Switch3):
                        in_switches(isChecked, 1, 0);
                        break;
                    case (R.id.Switch4):
                        in_switches(isChecked, 1, 1);
                        break;
                    case (R.id.Switch5):
                        in_switches(isChecked, 2, 0);
                        break;
                    case (R.id.Switch6):
                        in_switches(isChecked, 2, 1);
                        break;
                    case (R.id.Switch7):
                        in_switches(isChecked, 3, 0);
                        break;
                    case (R.id.Switch8):
                        in_switches(isChecked, 3, 1);
                        break;
                    case (R.id.Switch9):
                        in_switches(isChecked, 4, 0);
                        break;
                    case (R.id.Switch10):
                        in_switches(isChecked, 4, 1);
                        break;
                }
            }
        };

        // One listener serves the five input buttons and the query button. Each input case records
        // its 0-based index in in_number and turns the switch states into digits (true gives "0",
        // false gives "1"). It then sends the SMS with the 1-based input number and opens the wait
        // dialog labelled with the input's saved name.
        View.OnClickListener zap_sost_in = new View.OnClickListener() {
            String s_b_ohr;
            String s_b_inv;

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.but_in1:
                        in_number = 0;
                        if (b_sost_switch_ohr[0]) {
                            s_b_ohr = "0";
                        } else {
                            s_b_ohr = "1";
                        }
                        if (b_sost_switch_invert[0]) {
                            s_b_inv = "0";
                        } else {
                            s_b_inv = "1";
                        }
                        sms_in_sost(1, s_b_ohr, s_b_inv);
                        prog_bar(mSettings.getString(text_values[0], text[0].getText().toString()));
                        break;
                    case R.id.but_in2:
                        in_number = 1;
                        if (b_sost_switch_ohr[1]) {
                            s_b_ohr = "0";
                        } else {
                            s_b_ohr = "1";
                        }
                        if (b_sost_switch_invert[1]) {
                            s_b_inv = "0";
                        } else {
                            s_b_inv = "1";
                        }
                        sms_in_sost(2, s_b_ohr, s_b_inv);
                        prog_bar(mSettings.getString(text_values[1], text[1].getText().toString()));
                        break;
                    case R.id.but_in3:
                        in_number = 2;
                        if (b_sost_switch_ohr[2]) {
                            s_b_ohr = "0";
                        } else {
                            s_b_ohr = "1";
                        }
                        if (b_sost_switch_invert[2]) {
                            s_b_inv = "0";
                        } else {
                            s_b_inv = "1";
                        }
                        sms_in_sost(3, s_b_ohr, s_b_inv);
                        prog_bar(mSettings.getString(text_values[2], text[2].getText().toString()));
                        break;
                    case R.id.but_in4:
                        in_number = 3;
                        if (b_sost_switch_ohr[3]) {
                            s_b_ohr = "0";
                        } else {
                            s_b_ohr = "1";
                        }
                        if (b_sost_switch_invert[3]) {
                            s_b_inv = "0";
                        } else {
                            s_b_inv = "1";
                        }
                        sms_in_sost(4, s_b_ohr, s_b_inv);
                        prog_bar(mSettings.getString(text_values[3], text[3].getText().toString()));
                        break;
                    case R.id.but_in5:
                        in_number = 4;
                        if (b_sost_switch_ohr[4]) {
                            s_b_ohr = "0";
                        } else {
                            s_b_ohr = "1";
                        }
                        if (b_sost_switch_invert[4]) {
                            s_b_inv = "0";
                        } else {
                            s_b_inv = "1";
                        }
                        sms_in_sost(5, s_b_ohr, s_b_inv);
                        prog_bar(mSettings.getString(text_values[4], text[4].getText().toString()));
                        break;
                    case R.id.button_all_in:
                        sms_chek_in();
                        prog_bar("zapr");
                        break;
                }
            }
        };

        // Only the first i_in rows are shown and given listeners. With no inputs, the first label
        // explains that inputs are not used.
        if (i_in > 0) {
            zapr_all.setVisibility(View.VISIBLE);
            zapr_all.setOnClickListener(zap_sost_in);
            for (i = 0; i < i_in; i++) {
                frame_in[i].setVisibility(View.VISIBLE);
                text[i].setVisibility(View.VISIBLE);
                switch_ohr[i].setVisibility(View.VISIBLE);
                // The saved state is applied before the listener is attached, so restoring it does
                // not call in_switches. The label is set explicitly instead.
                switch_ohr[i].setChecked(b_sost_switch_ohr[i]);
                if (b_sost_switch_ohr[i]) {
                    switch_ohr[i].setText("Круглосуточный");
                } else {
                    switch_ohr[i].setText("Охранный");
                }
                switch_ohr[i].setOnCheckedChangeListener(in_sw_listener);
                switch_invert[i].setVisibility(View.VISIBLE);
                switch_invert[i].setChecked(b_sost_switch_invert[i]);
                if (b_sost_switch_invert[i]) {
                    switch_invert[i].setText("Нормально-разомкнутый");
                } else {
                    switch_invert[i].setText("Нормально-замкнутый");
                }
                switch_invert[i].setOnCheckedChangeListener(in_sw_listener);
                // Shows the saved input name, keeping the layout text when none is saved.
                text[i].setText(mSettings.getString(text_values[i], text[i].getText().toString()));
                zadat_sost[i].setVisibility(View.VISIBLE);
                zadat_sost[i].setOnClickListener(zap_sost_in);
            }
        } else {
            text[0].setVisibility(View.VISIBLE);
            text[0].setText("В Вашем устройстве входы не используются");

        }

    }

    /**
     * Hides the menu entries that lead to the settings screens, and group1, leaving the others,
     * such as the instructions, visible.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.my_menu, menu);
        MenuItem item = menu.findItem(R.id.menu_settings_dop);
        item.setVisible(false);
        MenuItem item2 = menu.findItem(R.id.menu_settings_scen);
        item2.setVisible(false);
        MenuItem item11 = menu.findItem(R.id.menu_settings);
        item11.setVisible(false);
        MenuItem item31 = menu.findItem(R.id.menu_settings_call);
        item31.setVisible(false);
        menu.setGroupVisible(R.id.group1, false);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Up opens the main screen and closes this one, as Back does, while the instructions open on
     * top. Every item is reported as handled by returning true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                finish();
                break;
            case R.id.menu_instr:
                Intent intent_instr = new Intent(this, instr_tp.class);
                startActivity(intent_instr);
                break;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Receivers are removed here, and any exception from unregistering is ignored. Because the
     * screen also finishes on stop, returning to it creates a new instance whose onCreate
     * registers them again.
     */
    @Override
    protected void onStop() {
        try {
            unregisterReceiver(sendSms);
            unregisterReceiver(deliverySms);
        } catch (Exception e) {
        }
        super.onStop();
        finish();
    }

    // The wait of a closed screen stops with it, and its dialog is closed.
    @Override
    protected void onDestroy() {
        // Only timer_start sets timer1, so null means no wait was started and there are no timers
        // or dialog to stop. Calling Timer.cancel on an already cancelled timer has no effect.
        if (timer1 != null) {
            timer1.cancel();
            timer2.cancel();
            hideDialog();
        }
        super.onDestroy();
    }

    /**
     * Receivers for the sent and delivered broadcasts of SMS sent from this screen.
     */
    SendSMS sendSms = new SendSMS();
    DeliverySMS deliverySms = new DeliverySMS();

    /**
     * Starts the wait. The poll runs at once and then every 1000 ms, and the timeout fires once
     * after 60 000 ms, matching the one-minute limit shown in the dialog.
     */
    public void timer_start(String st) {
        // A reply that came after an earlier request timed out must not answer this one.
        mSettings.edit().putString("SMS_from_rele_sost_in", "").apply();
        setDialog(st);
        timer1 = new Timer();
        timer2 = new Timer();
        mTimerTask1 = new MyTimerTask1();
        mTimerTask2 = new MyTimerTask2();
        timer1.schedule(mTimerTask1, 0, 1000);
        timer2.schedule(mTimerTask2, 60000);
    }

    /**
     * Poll task. The check runs on the UI thread because it updates views. On a handled reply it
     * closes the dialog and stops both timers, so the timeout never reports an error.
     */
    class MyTimerTask1 extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                public void run() {
                    if (SMS_handler_in_sost()) {
                        hideDialog();
                        timer2.cancel();
                        timer1.cancel();
                    }
                }
            });
        }
    }

    /**
     * Fires once after 60 s if no reply was handled. It cancels the poll, closes the dialog and
     * shows the error in red.
     */
    class MyTimerTask2 extends TimerTask {
        /**
         * The result is shown on the UI thread, since timer tasks run on the timer's own thread.
         */
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                public void run() {
                    timer1.cancel();
                    hideDialog();
                    text_in_save.setTextColor(Color.RED);
                    text_in_save.setText("Произошла ошибка, попробуйте еще раз");
                    timer2.cancel();
                }
            });
        }
    }
}
