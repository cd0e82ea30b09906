/*
 * Lets the user choose, by SMS, one of five call-triggered modes of a remote relay device, ask
 * which mode is set, or switch the mode off. A toggle or button sends one fixed command text from
 * sms_func_call to the number stored in preferences. timer_start then shows a progress dialog and
 * starts two timers. One polls SMS_handler_call every second on the UI thread, reading a reply
 * kept in the same preferences. The other reports an error after 60 seconds. Handled replies set
 * the toggles, their stored states and the status text, while flags keep the toggle listener from
 * reacting to the code's own changes.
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
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.Timer;
import java.util.TimerTask;

public class activity_phone_call extends AppCompatActivity {
    /**
     * Opened in onCreate; holds the relay phone number, the theme choice, the five toggle states,
     * and the last reply with its receive time.
     */
    private SharedPreferences mSettings;
    public static final String APP_PREF = "mysettings";  // имя файла настроек

    final Context context = this;
    /**
     * flag_need_sms false makes a checked toggle send no SMS; it is lowered only around setChecked
     * calls made by code. check_or_not is true while a status query waits, which makes an "OK"
     * reply be ignored. flag_not_avto is false only inside all_but_uncheck, so the listener does
     * not re-check the buttons it clears.
     */
    Boolean flag_need_sms = true, check_or_not = false, flag_not_avto = true;
    ToggleButton[] t_b_sost_call;
    Button b_proverka_func;
    TextView text_func_off, text_zapr_call;
    Button b_func_off;
    /**
     * Index i of these keys matches t_b_sost_call[i] and sms_func_call[i] for i from 0 to 4.
     */
    String[] togBut_values = {"togBut0", "togBut1", "togBut2", "togBut3", "togBut4"};
    /**
     * Filled once in onCreate from the stored states; used there to pick which status view to
     * show.
     */
    Boolean[] b_sost_t_but;

    /**
     * Clears all five toggles and their stored flags. With flag_not_avto lowered, the listener's
     * else branch leaves each cleared button unchecked instead of checking it again.
     */
    public void all_but_uncheck() {
        SharedPreferences.Editor ed = mSettings.edit();
        flag_not_avto = false;
        for (int i = 0; i < 5; i++) {
            t_b_sost_call[i].setChecked(false);
            ed.putBoolean(togBut_values[i], false);
            ed.apply();
        }
        flag_not_avto = true;
    }

    /**
     * Indexes 0 to 4 are the toggle commands, 5 is sent by the query button and 6 by the off
     * button. b_number keeps the index of the last set or off command (0 to 4 or 6), so
     * SMS_handler_call knows what an "OK" confirms.
     */
    String messageContent, sms_func_call[] = {"Ca=0", "Ca=1", "Ca=2", "Ca=9", "Ca=8", "Ca?", "Ca=-"};
    int b_number, theme;
    private static final String ISNULL = "Entered, not all data";
    private static final String SENT = "SENT_SMS_ACTION";
    private static final String DELIVERED = "DELIVERED_SMS_ACTION";
    /**
     * Holds the progress dialog while it is shown and null otherwise, so at most one dialog is
     * open at a time.
     */
    private AlertDialog alertDialog_mess = null;

    /**
     * Both receivers are registered in onCreate for the SENT and DELIVERED actions and removed in
     * onStop.
     */
    SendSMS sendSms = new SendSMS();
    DeliverySMS deliverySms = new DeliverySMS();

    /**
     * Sends sms_func_call[i] to the number stored under "phone_rele", or to "+7" when none is
     * stored. The sent and delivered PendingIntents carry only the action, so the receivers learn
     * the outcome but not which command it was for. Any exception from sending is caught and shown
     * as the no-permission toast.
     */
    public void sms_send(int i) {
        PendingIntent sentPI = PendingIntent.getBroadcast(this, 0, new Intent(
                SENT), 0);

        PendingIntent deliveredPI = PendingIntent.getBroadcast(this, 0,
                new Intent(DELIVERED), 0);
        String phone = mSettings.getString("phone_rele", "+7");

        SmsManager smsManager = SmsManager.getDefault();
        try {
            smsManager.sendTextMessage(phone, null, sms_func_call[i], sentPI, deliveredPI);
            Toast toast = Toast.makeText(this, "SMS: " + sms_func_call[i],
                    Toast.LENGTH_LONG);
            toast.show();
        } catch (Exception e) {
            Toast toast = Toast.makeText(getApplicationContext(), "У приложения нет разрешения на отправку СМС", Toast.LENGTH_LONG);
            toast.show();
            e.printStackTrace();
        }

    }

    TimerTask mTimerTask1, mTimerTask2, mTimerTask_prog;
    Timer timer1, timer2, timer_prog;
    /**
     * Start time of the current wait, set by setDialog and read each second by the progress task.
     */
    Long time_current;

    /**
     * Builds a non-cancelable dialog from the progress layout and starts timer_prog, which
     * rewrites its text each second with the elapsed time. A new dialog is shown only when none is
     * showing. If show throws, the field stays null.
     */
    public void setDialog(String mess) {
        time_current = System.currentTimeMillis();
        LayoutInflater li = LayoutInflater.from(context);

        View promptsView = li.inflate(R.layout.progress, null);

        AlertDialog.Builder mDialogBuilder = new AlertDialog.Builder(context);

        mDialogBuilder.setView(promptsView);

        mDialogBuilder.setCancelable(false);

        final TextView T_mess = (TextView) promptsView.findViewById(R.id.loading_msg);

        timer_prog = new Timer();

        class MyTimerTask_progress extends TimerTask {
            public void run() {

                runOnUiThread(new Runnable() {
                    public void run() {
                        Long time_timer = System.currentTimeMillis();
                        // Whole seconds by integer division, e.g. 59,999 ms gives 59; a one-digit
                        // result is padded, so 7 is shown as "07".
                        Long time_razn_progess_bar = (time_timer - time_current) / 1000;
                        String s_razn = String.valueOf(time_razn_progess_bar);
                        if (s_razn.length() == 1) s_razn = "0" + s_razn;
                        T_mess.setText(mess + "\nВремя ожидания до 1 минуты\nПрошло: " + s_razn + " сек.");
                    }
                });
            }
        }
        mTimerTask_prog = new MyTimerTask_progress();
        // No initial delay, so the elapsed time appears as soon as the dialog opens.
        timer_prog.schedule(mTimerTask_prog, 0, 1000);

        if (alertDialog_mess == null)
            try {
                alertDialog_mess = mDialogBuilder.show();
            } catch (Exception e) {
                alertDialog_mess = null;
            }


    }

    /**
     * Needs setDialog to have run first, since timer_prog is only created there.
     */
    public void hideDialog() {
        timer_prog.cancel();
        if (alertDialog_mess != null) {
            alertDialog_mess.dismiss();
            alertDialog_mess = null;
        }
    }

    /**
     * Returns true when a reply was handled, which makes MyTimerTask1 end the wait. A reply whose
     * stored time is more than 60 s old is cleared and treated as none. For example, 61,500 ms
     * gives 61 and is cleared, while 60,900 ms gives 60 and is still read. "OK" confirms the last
     * set or off command, "no" means the mode is off, and a two-digit reply names the current
     * mode.
     */
    public boolean SMS_handler_call() {
        boolean b = false;
        SharedPreferences.Editor ed = mSettings.edit();
        long sms_time_sost_in = mSettings.getLong("date_time_sms_sost_in", 0);
        long time_my = System.currentTimeMillis();
        //сообщение старше минуты считаем устаревшим и стираем
        if ((time_my - sms_time_sost_in) / 1000 > 60) {
            messageContent = "";
            ed.putString("SMS_from_rele_sost_in", "");
            ed.apply();
        } else messageContent = mSettings.getString("SMS_from_rele_sost_in", "");

        // While a query is pending, "OK" returns false and leaves the reply stored, so polling
        // goes on until another reply or the timeout.
        if (messageContent.equals("OK")) {
            if (!check_or_not) {
                // Index 6 is the off command sent by b_func_off.
                if (b_number == 6) {
                    all_but_uncheck();
                    text_func_off.setVisibility(View.VISIBLE);
                    b_func_off.setVisibility(View.INVISIBLE);
                    text_zapr_call.setTextColor(Color.GREEN);
                    text_zapr_call.setText("Функция звонка отключена");
                    //не удаляем время, а стираем само сообщение
                    ed.putString("SMS_from_rele_sost_in", "");
                    ed.apply();
                    b = true;
                } else {
                    all_but_uncheck();
                    // The state is stored before the button is checked. With flag_need_sms
                    // lowered, the listener sends no new SMS for this programmatic check.
                    ed.putBoolean(togBut_values[b_number], true);
                    ed.apply();
                    flag_need_sms = false;
                    t_b_sost_call[b_number].setChecked(true);
                    flag_need_sms = true;
                    text_func_off.setVisibility(View.INVISIBLE);
                    b_func_off.setVisibility(View.VISIBLE);
                    text_zapr_call.setTextColor(Color.GREEN);
                    text_zapr_call.setText("Функция звонка задана");
                    //не удаляем время, а стираем само сообщение
                    ed.putString("SMS_from_rele_sost_in", "");
                    ed.apply();
                    b = true;
                }
            }
        } else if (messageContent.equals("no")) {
            all_but_uncheck();
            text_func_off.setVisibility(View.VISIBLE);
            b_func_off.setVisibility(View.INVISIBLE);
            text_zapr_call.setTextColor(Color.GREEN);
            text_zapr_call.setText("Функция звонка отключена");
            //не удаляем время, а стираем само сообщение
            ed.putString("SMS_from_rele_sost_in", "");
            ed.apply();
            b = true;
            check_or_not = false;
        } else if (messageContent.length() == 2 && messageContent.matches("[0-9]+")) {
            check_or_not = false;
            text_func_off.setVisibility(View.INVISIBLE);
            b_func_off.setVisibility(View.VISIBLE);
            char sost_call = messageContent.charAt(1);
            if (sost_call == '0') {
                all_but_uncheck();
                ed.putBoolean(togBut_values[0], true);
                ed.apply();
                flag_need_sms = false;
                t_b_sost_call[0].setChecked(true);
                flag_need_sms = true;
                text_zapr_call.setTextColor(Color.GREEN);
                text_zapr_call.setText("Заданная функция звонка отображена выше");
                //не удаляем время, а стираем само сообщение
                ed.putString("SMS_from_rele_sost_in", "");
                ed.apply();
                b = true;
            } else if (sost_call == '1') {
                all_but_uncheck();
                ed.putBoolean(togBut_values[1], true);
                ed.apply();
                flag_need_sms = false;
                t_b_sost_call[1].setChecked(true);
                flag_need_sms = true;
                text_zapr_call.setTextColor(Color.GREEN);
                text_zapr_call.setText("Заданная функция звонка отображена выше");
                //не удаляем время, а стираем само сообщение
                ed.putString("SMS_from_rele_sost_in", "");
                ed.apply();
                b = true;
            } else if (sost_call == '2') {
                all_but_uncheck();
                ed.putBoolean(togBut_values[2], true);
                ed.apply();
                flag_need_sms = false;
                t_b_sost_call[2].setChecked(true);
                flag_need_sms = true;
                text_zapr_call.setTextColor(Color.GREEN);
                text_zapr_call.setText("Заданная функция звонка отображена выше");
                //не удаляем время, а стираем само сообщение
                ed.putString("SMS_from_rele_sost_in", "");
                ed.apply();
                b = true;
            } else if (sost_call == '9') {
                all_but_uncheck();
                ed.putBoolean(togBut_values[3], true);
                ed.apply();
                flag_need_sms = false;
                t_b_sost_call[3].setChecked(true);
                flag_need_sms = true;
                text_zapr_call.setTextColor(Color.GREEN);
                text_zapr_call.setText("Заданная функция звонка отображена выше");
                //не удаляем время, а стираем само сообщение
                ed.putString("SMS_from_rele_sost_in", "");
                ed.apply();
                b = true;
            } else if (sost_call == '8') {
                all_but_uncheck();
                ed.putBoolean(togBut_values[4], true);
                ed.apply();
                flag_need_sms = false;
                t_b_sost_call[4].setChecked(true);
                flag_need_sms = true;
                text_zapr_call.setTextColor(Color.GREEN);
                text_zapr_call.setText("Заданная функция звонка отображена выше");
                //не удаляем время, а стираем само сообщение
                ed.putString("SMS_from_rele_sost_in", "");
                ed.apply();
                b = true;
            }
        }
        return b;
    }

    /**
     * The theme must be set before super.onCreate and setContentView to take effect. b_theme true
     * selects AppTheme; false or missing selects DarkTheme.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //для настроек
        mSettings = getSharedPreferences(APP_PREF, Context.MODE_PRIVATE);

        //смена темы
        theme = mSettings.getBoolean("b_theme", false) ? R.style.AppTheme : R.style.DarkTheme;
        setTheme(theme);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_call);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        setTitle("Функция звонка");
        // onStop also finishes the activity, so each instance registers these receivers once and
        // removes them once.
        registerReceiver(sendSms, new IntentFilter(SENT));
        registerReceiver(deliverySms, new IntentFilter(DELIVERED));

        // Index order 0, 1, 2, 9, 8 follows the command order in sms_func_call and the keys in
        // togBut_values.
        t_b_sost_call = new ToggleButton[5];
        t_b_sost_call[0] = (ToggleButton) findViewById(R.id.togBut_0);
        t_b_sost_call[1] = (ToggleButton) findViewById(R.id.togBut_1);
        t_b_sost_call[2] = (ToggleButton) findViewById(R.id.togBut_2);
        t_b_sost_call[3] = (ToggleButton) findViewById(R.id.togBut_9);
        t_b_sost_call[4] = (ToggleButton) findViewById(R.id.togBut_8);
        text_func_off = (TextView) findViewById(R.id.text_func_off);
        text_zapr_call = (TextView) findViewById(R.id.text_zapr_call);
        b_proverka_func = (Button) findViewById(R.id.but_zapr_call);
        b_func_off = (Button) findViewById(R.id.but_off);
        b_proverka_func.setOnClickListener(zap_sost_call);
        b_func_off.setOnClickListener(zap_sost_call);
        b_sost_t_but = new Boolean[5];
        // Each state is restored before its listener is attached, so restoring does not send an
        // SMS.
        for (int i = 0; i < 5; i++) {
            b_sost_t_but[i] = mSettings.getBoolean(togBut_values[i], false);
            t_b_sost_call[i].setChecked(b_sost_t_but[i]);
            t_b_sost_call[i].setOnCheckedChangeListener(t_but_listener);
        }

        // The off text is shown and the off button hidden only when none of the five stored states
        // is true.
        if (!b_sost_t_but[0] && !b_sost_t_but[1] && !b_sost_t_but[2] && !b_sost_t_but[3] && !b_sost_t_but[4]) {
            text_func_off.setVisibility(View.VISIBLE);
            b_func_off.setVisibility(View.INVISIBLE);
        } else {
            text_func_off.setVisibility(View.INVISIBLE);
            b_func_off.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Hides the settings items and group1, leaving the other items of my_menu, such as menu_instr,
     * visible.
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
     * Up opens MainActivity and finishes this screen; the method returns true for every item,
     * handled or not.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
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

    //для возврата к меню с помощью кнопки назад
    @Override
    public void onBackPressed() {
        // Back starts MainActivity the same way Up does, instead of popping the back stack.
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    //когда активность уходит в фон, receivers "закрываем"
    @Override
    protected void onStop() {
        //убираем broadcast - receiver для СМС
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; the empty catch absorbs that.
            unregisterReceiver(sendSms);
            unregisterReceiver(deliverySms);
        } catch (Exception e) {
        }

        super.onStop();
        // Leaving the screen always closes it, so a pending wait is ended in onDestroy rather than
        // resumed later.
        finish();
    }

    //the wait of a closed screen stops with it, and its dialog is closed
    @Override
    protected void onDestroy() {
        // timer1 is non-null only after timer_start, which also creates timer2 and, through
        // setDialog, timer_prog. Cancelling a Timer that is already cancelled has no effect.
        if (timer1 != null) {
            timer1.cancel();
            timer2.cancel();
            hideDialog();
        }
        super.onDestroy();
    }


    /**
     * When the user checks a toggle and flag_need_sms is set, its command is sent and a wait
     * starts. The other toggles keep their state until a reply arrives. An uncheck by the user is
     * undone by checking the same button again with flag_need_sms lowered, so a mode is switched
     * off only through b_func_off.
     */
    final CompoundButton.OnCheckedChangeListener t_but_listener =
            new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    switch (buttonView.getId()) {
                        case R.id.togBut_0:
                            if (isChecked && flag_need_sms) {
                                b_number = 0;
                                String st = "Задаю функцию охрана по звонку";
                                sms_send(b_number);
                                timer_start(st);
                            }else{
                                if(flag_not_avto) {
                                    flag_need_sms = false;
                                    // This re-check fires the listener again with isChecked true
                                    // but flag_need_sms false. That call also lands in the else
                                    // branch, where setChecked(true) on a checked button changes
                                    // nothing.
                                    t_b_sost_call[0].setChecked(true);
                                    flag_need_sms = true;
                                }
                            }
                            break;
                        case R.id.togBut_1:
                            if (isChecked && flag_need_sms) {
                                b_number = 1;
                                String st = "Задаю функцию Реле1 по звонку";
                                sms_send(b_number);
                                timer_start(st);
                            }else{
                                if(flag_not_avto) {
                                    flag_need_sms = false;
                                    t_b_sost_call[1].setChecked(true);
                                    flag_need_sms = true;
                                }
                            }
                            break;
                        case R.id.togBut_2:
                            if (isChecked && flag_need_sms) {
                                b_number = 2;
                                String st = "Задаю функцию Реле2 по звонку";
                                sms_send(b_number);
                                timer_start(st);
                            }else{
                                if(flag_not_avto) {
                                    flag_need_sms = false;
                                    t_b_sost_call[2].setChecked(true);
                                    flag_need_sms = true;
                                }
                            }
                            break;
                        case R.id.togBut_9:
                            if (isChecked && flag_need_sms) {
                                b_number = 3;
                                String st = "Задаю функцию все Реле по звонку";
                                sms_send(b_number);
                                timer_start(st);
                            }else{
                                if(flag_not_avto) {
                                    flag_need_sms = false;
                                    t_b_sost_call[3].setChecked(true);
                                    flag_need_sms = true;
                                }
                            }
                            break;
                        case R.id.togBut_8:
                            if (isChecked && flag_need_sms) {
                                b_number = 4;
                                String st = "Задаю функцию снятие трубки по звонку";
                                sms_send(b_number);
                                timer_start(st);
                            }else{
                                if(flag_not_avto) {
                                    flag_need_sms = false;
                                    t_b_sost_call[4].setChecked(true);
                                    flag_need_sms = true;
                                }
                            }
                            break;
                    }
                }
            };
    /**
     * The query button raises check_or_not so an "OK" is not taken as a confirmation. The off
     * button sets b_number to 6 so a later "OK" is read as switched off.
     */
    View.OnClickListener zap_sost_call = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String st;
            switch (v.getId()) {
                case R.id.but_zapr_call:
                    check_or_not = true;
                    sms_send(5);
                    st = "Идет провекра текущей функции звонка";
                    timer_start(st);
                    break;
                case R.id.but_off:
                    b_number = 6;
                    sms_send(b_number);
                    st = "Идет отключение функции звонка";
                    timer_start(st);
                    break;
            }
        }
    };

    /**
     * Shows the dialog, then polls every second from now and arms a one-shot timeout at 60 s.
     * Whichever finishes first cancels the other. Both tasks run their work through runOnUiThread,
     * so they never run SMS_handler_call at the same time.
     */
    public void timer_start(String st) {
        // a reply that came after an earlier wait ended must not answer this command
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
     * Timeout task, run once 60 s after timer_start unless a handled reply cancelled timer2 first.
     */
    class MyTimerTask2 extends TimerTask {
        public void run() {

            runOnUiThread(new Runnable() {
                public void run() {
                    // polling is stopped first so a reply cannot be handled after the error is
                    // shown; a status query ends here too, so the next "OK" is taken again
                    timer1.cancel();
                    check_or_not = false;
                    hideDialog();
                    text_zapr_call.setTextColor(Color.RED);
                    text_zapr_call.setText("Произошла ошибка, попробуйте еще раз");
                    timer2.cancel();
                }
            });

        }
    }

    /**
     * Polling task: on the first reply that SMS_handler_call handles, it closes the dialog and
     * stops both timers.
     */
    class MyTimerTask1 extends TimerTask {
        public void run() {

            runOnUiThread(new Runnable() {
                public void run() {
                    if (SMS_handler_call()) {
                        hideDialog();
                        timer2.cancel();
                        timer1.cancel();
                    }
                }
            });

        }
    }

    int i;

}
