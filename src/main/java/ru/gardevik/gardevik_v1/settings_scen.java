/*
 * Lets the user assign one of ten scenario codes to each of up to four relays over SMS, and read
 * the current codes back. A relay's button sends "Crl<relay>=<spinner position>" and the query
 * button sends "Crl?", both to the number saved under phone_rele. After sending, timer_start
 * clears the stored reply, shows a modal dialog that counts seconds, polls SMS_handler_scen once a
 * second, and arms a one-shot 60-second timeout. SMS_handler_scen reads the reply text from shared
 * preferences, saves the accepted codes there, and returns true to stop both timers and close the
 * dialog. The click handler passes the relay being set to the reply check through the r_number
 * field.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

public class settings_scen extends AppCompatActivity {

    /**
     * One spinner per relay; the selected position is itself the scenario code that is sent and
     * saved.
     */
    Spinner[] sp_r;
    /**
     * i_rel is the relay count read from sp_rel and limits which rows are shown; r_number is the
     * 0-based index of the relay whose set request awaits a reply.
     */
    int i, i_rel, i_in, i_tempr, t_avto,r_number;

    /**
     * Receivers for the sent and delivered broadcasts; they are registered in onCreate and
     * unregistered in onStop.
     */
    SendSMS sendSms = new SendSMS();
    DeliverySMS deliverySms = new DeliverySMS();
    TextView[] text;
    private SharedPreferences mSettings;
    /**
     * Holds the progress dialog while it is shown and is null otherwise; setDialog shows a new one
     * only when this is null.
     */
    private AlertDialog alertDialog_mess = null;
    String  messageContent;

    FrameLayout[] frame_r;

    Boolean[] b_sost_switch_ohr;
    Boolean[] b_sost_switch_invert;
    Switch[] switch_ohr;
    Switch[] switch_invert;

    /**
     * Saved scenario code per relay, used to restore each spinner's selection on start.
     */
    int[] i_sp_rele_scen;

    Button zapr_scen;
    Button[] zadat_sost;

    TextView text_scen_save;



    /**
     * An entry's index is the code sent in "Crl<n>=<index>"; the click handler refuses index 4 and
     * sends nothing for it.
     */
    String[] st_sp_scen = {" 0.Не задан", "1.Маяк", "2.Сирена",
            "3.Подогрев", "4.Не выбирать", "5.Выключатель","6.Выключатель без фиксации",
            "7.Выключение по входу",
            "8.Включение по входу","9.Домофон"};

    /**
     * Preference keys per relay, matched by index: the relay's display name, and in the next array
     * its saved scenario code.
     */
    String[] text_values = {"t_rel1", "t_rel2", "t_rel3", "t_rel4"};
    String[] i_sp_rele_scen_val = {"i_sp_rele_scen_val1", "i_sp_rele_scen_val2", "i_sp_rele_scen_val3", "i_sp_rele_scen_val4"};

    public static final String APP_PREF = "mysettings";

    int theme;

    private static final String ISNULL = "Entered, not all data";
    private static final String SENT = "SENT_SMS_ACTION";
    private static final String DELIVERED = "DELIVERED_SMS_ACTION";
    private static final String ACTION = "android.provider.Telephony.SMS_RECEIVED";

    Timer timer_prog;
    TimerTask mTimerTask_prog;
    /**
     * Start time of the current wait, used to compute the elapsed seconds shown in the dialog.
     */
    Long time_current;

    /**
     * timer1 polls for a reply every second; timer2 fires once when the wait times out.
     */
    Timer timer1,timer2;
    TimerTask mTimerTask1,mTimerTask2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be applied before super.onCreate and setContentView so the views
        // inflate with it; b_theme true selects AppTheme, and false or missing selects DarkTheme.
        mSettings = getSharedPreferences(APP_PREF, MODE_PRIVATE);
        theme = mSettings.getBoolean("b_theme", false) ? R.style.AppTheme : R.style.DarkTheme;
        setTheme(theme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_scen);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        setTitle("Настройка сценариев");
        registerReceiver(sendSms, new IntentFilter(SENT));
        registerReceiver(deliverySms, new IntentFilter(DELIVERED));


        text = new TextView[4];
        text[0] = (TextView) findViewById(R.id.textView_r1_scen);
        text[1] = (TextView) findViewById(R.id.textView_r2_scen);
        text[2] = (TextView) findViewById(R.id.textView_r3_scen);
        text[3] = (TextView) findViewById(R.id.textView_r4_scen);
        sp_r = new Spinner[4];
        sp_r[0] = (Spinner) findViewById(R.id.spinner1_scen);
        sp_r[1] = (Spinner) findViewById(R.id.spinner2_scen);
        sp_r[2] = (Spinner) findViewById(R.id.spinner3_scen);
        sp_r[3] = (Spinner) findViewById(R.id.spinner4_scen);
        frame_r = new FrameLayout[4];
        frame_r[0] = (FrameLayout) findViewById(R.id.frame1_scen);
        frame_r[1] = (FrameLayout) findViewById(R.id.frame2_scen);
        frame_r[2] = (FrameLayout) findViewById(R.id.frame3_scen);
        frame_r[3] = (FrameLayout) findViewById(R.id.frame4_scen);

        zadat_sost = new Button[4];
        zadat_sost[0] = (Button) findViewById(R.id.but_r1_scen);
        zadat_sost[1] = (Button) findViewById(R.id.but_r2_scen);
        zadat_sost[2] = (Button) findViewById(R.id.but_r3_scen);
        zadat_sost[3] = (Button) findViewById(R.id.but_r4_scen);

        zapr_scen = (Button) findViewById(R.id.button_zap_scen);

        text_scen_save = (TextView) findViewById(R.id.text_scen_save);
        // The number of relays decides how many of the four rows the loop below shows.
        i_rel = mSettings.getInt("sp_rel", 0);
        i_sp_rele_scen = new int[4];
        for (i = 0; i < 4; i++) i_sp_rele_scen[i] = mSettings.getInt(i_sp_rele_scen_val[i], 0); //состояние спинеров для числа реле


        //обработка привязки нажатий к кнопкам
        View.OnClickListener zap_scen = new View.OnClickListener() {
            // Every relay case stores r_number before sending so a later "OK" reply is saved for
            // that relay's spinner. The label given to prog_bar is the relay's saved name, falling
            // back to the text view's current text.
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.but_r1_scen:
                        r_number=0;
                        if(sp_r[0].getSelectedItemPosition()==4){
                            Toast.makeText(getBaseContext(),"Данный сценарий временно не используется, выберите другой", Toast.LENGTH_LONG).show();
                        }
                        else {
                            sms_scen("1", sp_r[0].getSelectedItemPosition());
                            prog_bar(mSettings.getString(text_values[0], text[0].getText().toString()));
                        }
                        break;
                    case R.id.but_r2_scen:
                        r_number=1;
                        if(sp_r[1].getSelectedItemPosition()==4){
                            Toast.makeText(getBaseContext(),"Данный сценарий временно не используется, выберите другой", Toast.LENGTH_LONG).show();
                        }
                        else {
                            sms_scen("2", sp_r[1].getSelectedItemPosition());
                            prog_bar(mSettings.getString(text_values[1], text[1].getText().toString()));
                        }
                        break;
                    case R.id.but_r3_scen:
                        r_number=2;
                        if(sp_r[2].getSelectedItemPosition()==4){
                            Toast.makeText(getBaseContext(),"Данный сценарий временно не используется, выберите другой", Toast.LENGTH_LONG).show();
                        }
                        else {
                            sms_scen("3", sp_r[2].getSelectedItemPosition());
                            prog_bar(mSettings.getString(text_values[2], text[2].getText().toString()));
                        }
                        break;
                    case R.id.but_r4_scen:
                        r_number=3;
                        if(sp_r[3].getSelectedItemPosition()==4){
                            Toast.makeText(getBaseContext(),"Данный сценарий временно не используется, выберите другой", Toast.LENGTH_LONG).show();
                        }
                        else {
                            sms_scen("4", sp_r[3].getSelectedItemPosition());
                            prog_bar(mSettings.getString(text_values[3], text[3].getText().toString()));
                        }
                        break;
                    // The query shares the same wait; "zapr" tells prog_bar to use the query
                    // wording.
                    case R.id.button_zap_scen:
                        sms_scen_all();
                        prog_bar("zapr");
                        break;
                }
            }
        };
        //заполняем все 4 спинера списком сценариев
        for (i = 0; i < 4; i++) {
            // Adapters are attached before the loop below, so setSelection there has items to
            // select.
            ArrayAdapter<String> adapter1 = new ArrayAdapter<>(this,
                    android.R.layout.simple_spinner_item, st_sp_scen);
            adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            sp_r[i].setAdapter(adapter1);
        }
        //делаем видимыми спинеры для числа реле
        if (i_rel > 0) {
            // With no relays, no button gets the listener and only a notice in the first text view
            // appears.
            zapr_scen.setOnClickListener(zap_scen);


            // Only the first i_rel rows are shown and wired; for example, i_rel 2 shows relays 1
            // and 2 and leaves relays 3 and 4 hidden.
            for (i = 0; i < i_rel; i++) {
                frame_r[i].setVisibility(View.VISIBLE);
                text[i].setVisibility(View.VISIBLE);
                sp_r[i].setVisibility(View.VISIBLE);
                sp_r[i].setSelection(i_sp_rele_scen[i]);
                text[i].setText(mSettings.getString(text_values[i], text[i].getText().toString()));

                zadat_sost[i].setVisibility(View.VISIBLE);
                zadat_sost[i].setOnClickListener(zap_scen);
            }
        } else {
            text[0].setVisibility(View.VISIBLE);
            text[0].setText("В Вашем устройстве реле не используются");
        }
        // обработка выбора в спинерах реле 3 и 4

        sp_r[2].setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                if (position == 1 || position == 2) {
                    zadat_sost[2].setVisibility(View.INVISIBLE);
                    Toast.makeText(getBaseContext(), "Для данного реле сценарий " + position + " не используется", Toast.LENGTH_SHORT).show();
                } else {
                    if (i_rel >= 3) zadat_sost[2].setVisibility(View.VISIBLE);
                }
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        sp_r[3].setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                if (position == 1 || position == 2) {
                    zadat_sost[3].setVisibility(View.INVISIBLE);
                    Toast.makeText(getBaseContext(), "Для данного реле сценарий " + position + " не используется", Toast.LENGTH_SHORT).show();
                } else {
                    if (i_rel == 4) zadat_sost[3].setVisibility(View.VISIBLE);
                }
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    /**
     * Hides four settings items and group1 for this screen and leaves the other menu items, such
     * as the instructions item, visible.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.my_menu, menu);
        MenuItem item = menu.findItem(R.id.menu_settings_dop);
        item.setVisible(false);
        MenuItem item2 = menu.findItem(R.id.menu_settings_scen);
        item2.setVisible(false);
        MenuItem item1 = menu.findItem(R.id.menu_settings);
        item1.setVisible(false);
        MenuItem item3 = menu.findItem(R.id.menu_settings_call);
        item3.setVisible(false);
        menu.setGroupVisible(R.id.group1, false);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Home goes to MainActivity and closes this screen; the method reports every item as handled.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                settings_scen.this.finish();
                break;
            case R.id.menu_instr:
                Intent intent_instr = new Intent(this, instr_tp.class);
                startActivity(intent_instr);
                break;
        }
        return true;
    }

    /**
     * Back opens MainActivity explicitly and closes this screen, in the same way as the home
     * button.
     */
    public void onBackPressed() {
        Intent intent = new Intent(this, MainActivity.class);  //выходим по нажатию кнопки
        startActivity(intent);
        settings_scen.this.finish();
    }

    /**
     * Used by setDialog as the inflater and dialog-builder context.
     */
    final Context context = this;

    protected void onStop() {

        // Unregistering a receiver that is not registered throws, and that exception is ignored.
        // Finishing in onStop means leaving this screen always closes it.
        try {
            unregisterReceiver(sendSms);
            unregisterReceiver(deliverySms);
        } catch (Exception e) {
        }
        super.onStop();
        settings_scen.this.finish();
    }

    // The wait of a closed screen stops with it, and its dialog is closed.
    protected void onDestroy() {
        // timer1 is set only by timer_start, so a screen that never waited skips this. Cancelling
        // a Timer that has already been cancelled has no effect.
        if (timer1 != null) {
            timer1.cancel();
            timer2.cancel();
            hideDialog();
        }
        super.onDestroy();
    }

    /**
     * Builds a dialog that cannot be cancelled and starts its own timer that rewrites the message
     * each second with the time elapsed since time_current.
     */
    public void setDialog(final String mess) {

        time_current = System.currentTimeMillis();

        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(context);
        final View promptsView = layoutInflaterAndroid.inflate(R.layout.progress, null);

        AlertDialog.Builder mDialogBuilder = new AlertDialog.Builder(context);

        mDialogBuilder.setView(promptsView);

        mDialogBuilder.setCancelable(false);

        final TextView T_mess = (TextView) promptsView.findViewById(R.id.loading_msg);

        timer_prog = new Timer();
        class MyTimerTask_progress extends TimerTask {
            public void run() {

                runOnUiThread(new Runnable() {
                    public void run()  {

                        Long time_timer = System.currentTimeMillis();
                        // Whole seconds elapsed, padded to two digits: 7 seconds shows as "07",
                        // and 42 stays "42".
                        Long time_razn_progess_bar = ((time_timer - time_current) / 1000) ;
                        String s_razn = String.valueOf(time_razn_progess_bar);
                        if (s_razn.length() == 1) s_razn = "0" + s_razn;

                        T_mess.setText(mess+"\nВремя ожидания до 1 минуты\nПрошло: " + s_razn + " сек.");
                    }
                });
            }
        }
        mTimerTask_prog = new MyTimerTask_progress();
        // A zero delay makes the first text appear at once, then it updates every 1000 ms.
        timer_prog.schedule(mTimerTask_prog, 0, 1000);
        // If show throws, the field stays null and the wait continues without a visible dialog.
        if (alertDialog_mess == null) {
            try {
                alertDialog_mess = mDialogBuilder.show();
            } catch (Exception e) {
                alertDialog_mess = null;
            }
        }
    }


    /**
     * Stops the elapsed-time updates and resets the field to null, so the next setDialog call can
     * show a fresh dialog.
     */
    public void hideDialog() {

            timer_prog.cancel();
        if (alertDialog_mess != null) {
            alertDialog_mess.dismiss();
            alertDialog_mess = null;
        }

    }
    //Обработка принятого SMS
    public boolean SMS_handler_scen() {

        boolean b= false;

        SharedPreferences.Editor ed = mSettings.edit();
        // A reply more than 60 seconds old is treated as absent and cleared. Integer division
        // means 60,999 ms counts as 60 and is still used, while 61,000 ms is dropped.
        long sms_time_sost_in = mSettings.getLong("date_time_sms_sost_in", 0);
        long time_my = System.currentTimeMillis();
        long difTime = (time_my - sms_time_sost_in) / 1000;
        if (difTime > 60) {
            messageContent = "";
            ed.putString("SMS_from_rele_sost_in", messageContent);
            ed.apply();
        } else messageContent = mSettings.getString("SMS_from_rele_sost_in", "");


        // "OK" confirms a single-relay set: the relay's current spinner position is saved as its
        // code, and the reply is cleared so a later poll or request cannot act on it again.
        if (messageContent.equals("OK")) {

            ed.putInt(i_sp_rele_scen_val[r_number],sp_r[r_number].getSelectedItemPosition());
            ed.apply();
            text_scen_save.setTextColor(Color.GREEN);
            text_scen_save.setText(mSettings.getString(text_values[r_number], text[r_number].getText().toString())+" сценарий задан");
            ed.putString("SMS_from_rele_sost_in", "");
            ed.apply();
            b=true;

        } else {
            // A digit reply answers "Crl?" and holds one scenario code per relay, in relay order.
            // For example, "5070" sets relay 1 to 5, relay 2 to 0, relay 3 to 7 and relay 4 to 0.
            // At least four digits are read and any further digits are ignored; a shorter digit
            // reply, such as a call function's, is not an answer to "Crl?".
            if (messageContent.matches("[0-9]{4,}")) {
                for (int i = 0; i < 4; i++) {
                    char sost = messageContent.charAt(i);
                    int i_scen = Character.getNumericValue(sost);
                    // The spinner and the saved code are both updated, so the screen and the
                    // stored settings show the same code for each relay.
                    sp_r[i].setSelection(i_scen);
                    ed.putInt(i_sp_rele_scen_val[i], i_scen);
                    ed.apply();
                }
                text_scen_save.setTextColor(Color.GREEN);
                text_scen_save.setText("Сценарии реле проверены и отображены выше");

                ed.putString("SMS_from_rele_sost_in", "");
                ed.apply();
                b=true;

            }
        }
// False keeps MyTimerTask1 polling until a reply arrives or the timeout fires.
return b;
    }



    /**
     * Sends a set command; for example, relay "2" with position 5 sends "Crl2=5". Without a saved
     * phone_rele the number is "+7". Any exception from sending is reported as a missing SMS
     * permission.
     */
    public void sms_scen(String relayNumber, int sp_position) {

        String s_sp_position = String.valueOf(sp_position);

        // Both PendingIntents use request code 0 and no flags, so repeated sends reuse the same
        // broadcast for the receivers registered in onCreate.
        PendingIntent sentPI = PendingIntent.getBroadcast(this, 0, new Intent(SENT), 0);
        PendingIntent deliveredPI = PendingIntent.getBroadcast(this, 0, new Intent(DELIVERED), 0);

        String phone = mSettings.getString("phone_rele", "+7");


        SmsManager smsManager = SmsManager.getDefault();


        try {

            smsManager.sendTextMessage(phone, null, "Crl" + relayNumber + "=" + s_sp_position, sentPI, deliveredPI);
            Toast.makeText(this, "SMS: Crl" + relayNumber + "=" + s_sp_position, Toast.LENGTH_LONG).show();
        } catch (Exception er) {
            Toast.makeText(getApplicationContext(), "У приложения нет разрешения на отправку СМС",
                    Toast.LENGTH_LONG).show();
            er.printStackTrace();
        }
    }

//запрос о сценариях
    public void sms_scen_all() {

        PendingIntent sentPI = PendingIntent.getBroadcast(this, 0, new Intent(SENT), 0);
        PendingIntent deliveredPI = PendingIntent.getBroadcast(this, 0, new Intent(DELIVERED), 0);

        String phone = mSettings.getString("phone_rele", "+7");


        SmsManager smsManager = SmsManager.getDefault();


        try {
            smsManager.sendTextMessage(phone, null, "Crl?", sentPI, deliveredPI);
            Toast.makeText(this, "SMS: Crl?",
                    Toast.LENGTH_LONG).show();
        } catch (Exception er) {
            Toast.makeText(getApplicationContext(),
                    "У приложения нет разрешения на отправку СМС", Toast.LENGTH_LONG).show();
            er.printStackTrace();
        }
    }
    /**
     * "zapr" selects the query wording; any other value is treated as a relay name and inserted
     * into the set message.
     */
    protected void prog_bar(String s_in){

        String st_deistv;
        if(s_in.equals("zapr")) st_deistv="Выполняется запрос сценариев";
        else st_deistv="Выполняется задание сценария для "+s_in+"...";

        timer_start(st_deistv);
    }
    /**
     * Each call creates new timers and replaces the field references; the earlier timers are
     * cancelled only through those references.
     */
    public void timer_start(String st) {
//вызываем диалоговое окно с тайм аутом
        // A reply that came after an earlier request timed out must not answer this one.
        mSettings.edit().putString("SMS_from_rele_sost_in", "").apply();
        // The dialog sets time_current before polling starts, and timer1's zero delay runs the
        // first reply check at once.
        setDialog(st);
        timer1 = new Timer();
        timer2 = new Timer();

        mTimerTask1 = new MyTimerTask1();
        mTimerTask2 = new MyTimerTask2();

        timer1.schedule(mTimerTask1, 0, 1000);
        // A single run after 60,000 ms, the same window as the 60-second staleness check and the
        // one-minute limit shown in the dialog.
        timer2.schedule(mTimerTask2, 60000);
    }
    /**
     * Timeout path: stops polling, closes the dialog and shows a red error, and is used only when
     * no reply was recognised first.
     */
    class MyTimerTask2 extends TimerTask {
        public void run() {
            runOnUiThread(new Runnable() {
                public void run() {
                    timer1.cancel();
                    hideDialog();

                    text_scen_save.setTextColor(Color.RED);
                    text_scen_save.setText("Произошла ошибка, попробуйте еще раз");
                    timer2.cancel();
                }
            });
        }
    }
    /**
     * Runs the check on the UI thread because SMS_handler_scen changes spinners and text; a true
     * result closes the dialog and cancels both timers.
     */
    class MyTimerTask1 extends TimerTask {
        public void run() {
            runOnUiThread(new Runnable() {
                public void run() {
                    if (SMS_handler_scen()){
                        hideDialog();
                        timer2.cancel();
                        timer1.cancel();
                    }

                }
            });
        }
    }
}
