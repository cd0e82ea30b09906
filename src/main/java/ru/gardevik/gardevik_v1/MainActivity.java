/*
 * Shows and controls a remote device over SMS. Commands come from the sms_send table and go to the
 * phone number stored under phone_rele; replies are read back from the SharedPreferences file
 * APP_PREF rather than from the SMS broadcast directly. A one-second timer started in onResume
 * runs SMS_handler and then renew_znach on the UI thread. SMS_handler slices the stored status
 * text at fixed character positions into temperatures, input states, relay states and title
 * fields, and renew_znach redraws them from preferences. Each relay or guard command opens a wait
 * dialog and starts two timers: one polls every second for the confirming reply, and the other
 * fires after 60 s to revert the control. The flags need_sms and flag_ohr are cleared around every
 * programmatic setChecked so that the listeners do not send another SMS.
 */
package ru.gardevik.gardevik_v1;

import android.Manifest;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.SmsManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity {
    /**
     * Broadcast action for incoming SMS; my_SMS is registered for it in onCreate, and only when a
     * device phone number is set.
     */
    private static final String ACTION = "android.provider.Telephony.SMS_RECEIVED";
    /**
     * Name of the private preferences file that holds the settings, the last parsed device state
     * and the raw reply texts.
     */
    public static final String APP_PREF = "mysettings";
     /**
      * T_gsm, V_rele, B_rele and Ubat are substrings cut from the status reply and stored under
      * keys of the same names, and renew_znach puts them in the title; "--" means not received
      * yet.
      */
     String T_gsm;
     String V_rele;
     String B_rele;
     String Ubat;
     /**
      * Records which reply layout SMS_handler parsed last (0, 1, 2 or 11); renew_znach and
      * onCreate pick the title format from it, and 2 is the default before any reply.
      */
     int prosh_version; // версия прошивки
     String name;
     private SharedPreferences mSettings;
     private static final String ISNULL = "Entered, not all data";
     private static final String SENT = "SENT_SMS_ACTION";
     private static final String DELIVERED = "DELIVERED_SMS_ACTION";
     /**
      * Null whenever no wait dialog is showing; setDialog only shows a new one while this is null,
      * and hideDialog sets it back to null.
      */
     private AlertDialog alertDialog_mess = null;
     private static final int MY_PERMISSIONS_REQUEST_RECEIVE_SMS = 1;
     private static final int MY_PERMISSIONS_REQUEST_SEND_SMS = 2;
     TextView text_temp,text_permissions,text_synh,text_timer,text_privet;
     Button[] all;
     ToggleButton t_b_ohr;
     TextView[] text,text_C_t,text_tempr_lim;
     TextView[] text_zn;
     Switch[] rele;
     Switch sw_ohr,sw_theme;
     /**
      * s_in_names holds two labels per input: index 2*i is the normal-state text and 2*i+1 the
      * alarm text, so input 3 (i=2) uses entries 4 and 5.
      */
     String[] s_in,s_in_names,s_t_gsm,s_t_names,st_lim;
     /**
      * Last known states: b_in[i] true means input i is normal (shown green), and b_sost_rele[i]
      * true means relay i is on; both mirror the preferences keys in in_values_bool and
      * rele_values.
      */
     Boolean[] b_in,b_sost_rele;
     TextView Timer_text_test,sost_ohr;
     Button s_on,s_of,synh;
     EditText input_text,input_text_in_n,input_text_in_av;
     /**
      * timer drives the one-second main poll; timer_rele1/2 and timer_ohr1/2 are the poll/timeout
      * pairs for relay and guard commands; timer_prog updates the wait dialog.
      */
     Timer timer,timer_rele1,timer_rele2,timer_ohr1,timer_ohr2,timer_prog;
     TimerTask mTimerTask,mTimerTask_rele1,mTimerTask_rele2,mTimerTask_rele2_all,mTimerTask_ohr1,mTimerTask_ohr2,mTimerTask_prog;
     Boolean permissions,b_avto_zap_start,b_ohr_en,b_ohr_sost,b_theme,flag_sms;
     /**
      * k is the index of the label being renamed, set by the long-click listener before my_names
      * or my_names_in reads it; kolich_in is the number of inputs found in the current reply.
      */
     int kolich_in,current_num,k,i_rel,i_in,i_tempr,j,theme;
     int salmon = Color.parseColor("#FA8072");
     int orange = Color.parseColor("#FFA500");
     int yellowgreen = Color.parseColor("#9ACD32");
     /**
      * i is the relay being switched, set by rele_sw_listener and then read by rele_switches,
      * SMS_handler_rele and MyTimerTask_rele2; the local loop variables named i in several methods
      * shadow it. smeshenie is the character shift used when a third relay is in the reply.
      */
     int kolich_rele,i,smeshenie;
     String strDate,date_time,localTime,messageContent,phone,s_t1,s_t2,st_deistv;
    SendSMS sendSms = new SendSMS();
    DeliverySMS deliverySms = new DeliverySMS();
    My_SMS_Receiver my_SMS = new My_SMS_Receiver();
    Long time_my,sms_time,time_current,time_timer,time_razn_progess_bar;
    final Context context = this;
    /**
     * While false, a relay switch change only updates b_sost_rele and sends no SMS; it is cleared
     * around each setChecked that reflects a reply or a revert.
     */
    Boolean need_sms = true;
    /**
     * Plays the same role as need_sms for the guard toggle: while false, its listener neither
     * sends a command nor starts a wait.
     */
    Boolean flag_ohr = true;


    /**
     * Command texts indexed by sms_send(int): relay n (1 to 4) on is index n and off is n+4, so
     * relay 2 off is index 6, "2 of"; 11/12 and 13/14 are the two guard on/off pairs.
     */
    String[] sms_send = {"Data", // 0 - запрос состояния
            "1 on", "2 on", "3 on", "4 on",  //  1 - 4
            "1 of", "2 of", "3 of", "4 of", // 5 - 8
            "All on", "All of", "Ohr=1", "Ohr=0","Ohr=1m","Ohr=0m"}; // 9 - 14

    // ниже ключи настроек, которые сохраняются друг за другом подряд
    String[] values = {"name", "phone_rele",  // 0,1
            "phone_1", "phone_2","phone_3", // 2,3,4
            "phone_4", "phone_5", "t1_text_lim", "t2_Text_lim", // 5,6,7,8
            "num_t", "num_in", "num_rele", "sw_avto_zap", "sw_ohr_act","sw_ohr", //9,10,11,12,13,14
            "time_sinhr", "ch_t1", "ch_t2", "t1_lim_low", "t1_lim_hi", "t2_lim_low","t3_lim_hi"}; // 15-21
    /**
     * Preference keys for the eleven labels, in the same order as the text[] array; the loops use
     * only the first eleven, and sw_ohr_main is the key used elsewhere for the stored guard state.
     */
    String[] text_values = {"t_t1","t_t2","t_in1","t_in2","t_in3","t_in4","t_in5","t_rel1","t_rel2","t_rel3","t_rel4","sw_ohr_main"};
    /**
     * Two keys per input, the normal label at 2*i and the alarm label at 2*i+1, matching
     * s_in_names.
     */
    String[] in_values = {"in1_zn_n","in1_zn_av","in2_zn_n","in2_zn_av","in3_zn_n","in3_zn_av","in4_zn_n","in4_zn_av","in5_zn_n","in5_zn_av"};//10
    /**
     * One key per input holding its last state; the index matches b_in and text_zn[i+2].
     */
    String[] in_values_bool = {"in1_b","in2_b","in3_b","in4_b","in5_b"};//5
    /**
     * One key per relay holding its last on/off state; the index matches b_sost_rele and rele[].
     */
    String[] rele_values = {"sw_rel1","sw_rel2","sw_rel3","sw_rel4"};
    /**
     * Keys for the low and high temperature limits of sensors 1 and 2, in the order of
     * text_tempr_lim.
     */
    String[] values_t_lim = {"tlim1low","tlim1hi","tlim2low","tlim2hi"};

    /**
     * Redraws the title, the last-reply time, both temperatures and all five inputs from
     * preferences on every poll tick. Because it runs right after SMS_handler, the title always
     * ends up in the format chosen by the stored prosh_version.
     */
    public void renew_znach() {
        phone = mSettings.getString("phone_rele","+7");
        name = mSettings.getString("name","");
        T_gsm = mSettings.getString("T_gsm","--");
        V_rele = mSettings.getString("V_rele","--");
        B_rele = mSettings.getString("B_rele","--");
        Ubat = mSettings.getString("Ubat","--");
        prosh_version = mSettings.getInt("prosh_version",2);
        Boolean flag_ohr_by_key = mSettings.getBoolean("flag_ohr_bykey",false);
        // "+7" is the default written when no device phone is stored, so only the plain app name
        // is shown.
        if (phone.equals("+7")){setTitle("GardeVik");}
        else {
            if (name.equals("")||name==null){name = "GardeVik";}
            // For example, prosh_version 11 with name "Dacha", T_gsm "25" and Ubat "U=12.6V" gives
            // "Dacha Tgsm=25°С  U=12.6V"; any value other than 0, 1 or 11 falls to the V:/B:
            // format.
            if ((prosh_version==1)||(prosh_version==0)){setTitle(name+"  Tgsm="+T_gsm+"°С");}
            else if (prosh_version==11){setTitle(name+" Tgsm="+T_gsm+"°С  "+Ubat);} // прошивка с АКБ
            else{setTitle(name+"  "+T_gsm+"°С"+" V:"+V_rele+" B:"+B_rele);}
         }
        // A value of 0 means no reply has arrived yet; the formatted epoch time is then computed
        // but not shown.
        sms_time = mSettings.getLong("date_time_sms", 0l);
        date_time = getDate(sms_time); //преобразовываем из таймстампа в понятный вид
        if (sms_time>0l){text_timer.setText(date_time);} // только если есть сообщение, показываем его
        s_t1 = mSettings.getString("s_t1","--");
        s_t2 = mSettings.getString("s_t2","--");
        text_zn[0].setText(s_t1);
        text_zn[1].setText(s_t2);
        for (int i=0;i<5;i++) {
            s_in_names[2*i] = mSettings.getString(in_values[2*i],"Норма");
            s_in_names[2*i+1] = mSettings.getString(in_values[2*i+1],"Авария");
            b_in[i] = mSettings.getBoolean(in_values_bool[i],false);
            // Each input shows its normal label in green or its alarm label in red, so a user
            // rename appears on the next tick.
            if (b_in[i]) {text_zn[i+2].setTextColor(Color.GREEN);text_zn[i+2].setText(s_in_names[2*i]);}
            else {text_zn[i+2].setTextColor(Color.RED);text_zn[i+2].setText(s_in_names[2*i+1]);}
        }
        // проверка, была ли охрана переключена с кнопки
        if (flag_ohr_by_key){
            b_ohr_sost = mSettings.getBoolean("sw_ohr_main",false); //текущее состояние охранного режима
            // Clearing flag_ohr makes the toggle listener ignore this setChecked, so no Ohr
            // command SMS is sent.
            flag_ohr = false;
            t_b_ohr.setChecked(b_ohr_sost);
            flag_ohr = true;
            SharedPreferences.Editor ed = mSettings.edit();
            ed.putBoolean("flag_ohr_bykey",false);
            ed.apply();
        }

    }
    /**
     * Builds a non-cancelable dialog from the progress layout and starts a new timer_prog that
     * rewrites its message every second with the seconds elapsed since time_current. hideDialog is
     * the counterpart and must run after this.
     */
    public void setDialog(String mess){
        time_current = System.currentTimeMillis();
        LayoutInflater li = LayoutInflater.from(context);
        View promptsView = li.inflate(R.layout.progress, null); // окно ожидания ответа
        AlertDialog.Builder mDialogBuilder = new AlertDialog.Builder(context);
        mDialogBuilder.setView(promptsView);
        mDialogBuilder.setCancelable(false); // окно нельзя закрыть кнопкой назад
        final TextView T_mess = (TextView) promptsView.findViewById(R.id.loading_msg);
        timer_prog = new Timer();
        class MyTimerTask_progress extends TimerTask{// опрос в секундах
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        time_timer = System.currentTimeMillis();
                        // Whole seconds since the dialog opened; after 7,500 ms this is 7, which
                        // is padded to "07" below.
                        time_razn_progess_bar = (time_timer-time_current)/1000;
                        String s_razn = String.valueOf(time_razn_progess_bar);
                        if (s_razn.length()==1){s_razn= "0"+s_razn;}
                        T_mess.setText(mess+"\nВремя ожидания до 1 минуты\nПрошло: "+s_razn+" сек.");
                    }
                });
            }
        }
        mTimerTask_prog = new MyTimerTask_progress();
        timer_prog.schedule(mTimerTask_prog, 0l, 1000l); //period in ms
        // показываем диалоговое окно если оно не показывается
        if (alertDialog_mess==null){
            try{alertDialog_mess = mDialogBuilder.show();}
            catch (Exception e) {alertDialog_mess = null;}
        }
    }
    public void hideDialog(){
        // Cancels timer_prog without a null check, so it relies on setDialog having run first.
        timer_prog.cancel();
        if (alertDialog_mess!=null){ alertDialog_mess.dismiss();alertDialog_mess = null;}
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_RECEIVE_SMS:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED){
                }
                break;
            default: break;
        }
    }
    public void permissions(){
        // Requests RECEIVE_SMS and SEND_SMS together when either one is missing, using the RECEIVE
        // request code for both.
        int m1 = ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS);
        int m2 = ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS);

        if ((m2 != PackageManager.PERMISSION_GRANTED)||(m1 != PackageManager.PERMISSION_GRANTED)){ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.RECEIVE_SMS,Manifest.permission.SEND_SMS},MY_PERMISSIONS_REQUEST_RECEIVE_SMS);
        }}
    /**
     * Formats an epoch-millisecond value as "yyyy-MM-dd HH:mm:ss" in the default time zone, and
     * also leaves the result in localTime.
     */
    private String getDate(long time) {
        Calendar cal = Calendar.getInstance();
        TimeZone tz = cal.getTimeZone();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        sdf.setTimeZone(tz);
        localTime = sdf.format(new Date(time));
        return localTime;
    }
    public void reload_when_new(){
        // Opens the new-device screen and finishes this one, so going back does not return to the
        // empty main screen.
        Intent intent_new_device = new Intent(this, new_device.class);
        startActivity(intent_new_device);
        finish();
    }
    /**
     * Runs every second. When flag_sms is set, it parses the reply stored in SMS_from_rele,
     * picking the layout from its content: a leading "OHR=" is layout 2, "REL1a=" together with
     * "OHR" is 0, "REL1a=" alone is also 0, and "Tm=" is 11 or 1. It then refreshes the label that
     * shows the age of the last reply.
     */
    public void SMS_handler() {
        flag_sms = mSettings.getBoolean("flag_sms",false);
        sms_time = mSettings.getLong("date_time_sms",0l);
        SharedPreferences.Editor ed = mSettings.edit();
        if (flag_sms) {//если условие выполнилось, то сообщение получено
            messageContent = mSettings.getString("SMS_from_rele", ""); // значение смс
            // Every field is read at a fixed index, so a reply shorter than its layout throws an
            // IndexOutOfBoundsException part-way through; fields parsed before the throw stay
            // updated, and the rest keep their old values.
            try {
            // Layout 2: the guard digit is at 4, t1 at 8-10, t2 at 12-14, Tgsm at 16-18, inputs at
            // 23-27, relays at 34, 37, 40 and 43, V at 47-50 and B at 52-55.
            if (messageContent.startsWith("OHR=")){ // если сообщение начинается с OHR=
                // The guard digit is applied only when guard control is enabled in settings;
                // otherwise it is skipped, but the rest of the reply is still parsed.
                if (b_ohr_en){
                    char ohr = messageContent.charAt(4);
                    if (ohr=='0'){
                        b_ohr_sost = mSettings.getBoolean("sw_ohr_main",false); //текущее состояние охранного режима
                        if (b_ohr_sost){
                            b_ohr_sost=false;
                            ed.putBoolean("sw_ohr_main",b_ohr_sost);
                            ed.apply();
                            flag_ohr = false;
                            t_b_ohr.setChecked(b_ohr_sost); //меняем состояние кнопки в главном окне
                            flag_ohr = true;
                        }}
                    else if (ohr=='1'){
                        b_ohr_sost = mSettings.getBoolean("sw_ohr_main",false); //текущее состояние охранного режима
                        if (!b_ohr_sost) {
                            b_ohr_sost=true;
                            ed.putBoolean("sw_ohr_main",b_ohr_sost);
                            ed.apply();
                            flag_ohr = false;
                            t_b_ohr.setChecked(b_ohr_sost); //меняем состояние кнопки в главном окне
                            flag_ohr = true;
                        }
                    }}
                char[] t1 = new char[3];
                // getChars(8,11,...) copies indices 8, 9 and 10, which gives a three-character
                // temperature such as " 23".
                messageContent.getChars(8,11,t1,0);
                s_t1 = new String(t1);
                char[] t2 = new char[3];
                messageContent.getChars(12,15,t2,0);
                s_t2 = new String(t2);
                ed.putString("s_t1",s_t1);
                ed.putString("s_t2",s_t2);
                ed.apply();
                text_zn[0].setText(s_t1);
                text_zn[1].setText(s_t2);
                int i;
                for (i=0;i<5;i++) {
                    // Inputs are one character each at 23 + i; '+' means normal and any other
                    // character means alarm, so i=2 reads index 25.
                    char in = messageContent.charAt(i+23);
                    if (in=='+'){
                        // Preferences and the label are touched only when the state actually
                        // changes; an unchanged input is left as it is.
                        b_in[i] = mSettings.getBoolean(in_values_bool[i],false);
                        if (!b_in[i]) {
                            b_in[i] = true;
                            ed.putBoolean(in_values_bool[i],b_in[i]);
                            ed.apply();
                            s_in_names[2*i] = mSettings.getString(in_values[2*i],"Норма");
                            text_zn[i+2].setTextColor(Color.GREEN);
                            text_zn[i+2].setText(s_in_names[2*i]);
                        }}
                    else{
                        b_in[i] = mSettings.getBoolean(in_values_bool[i],false);
                        if (b_in[i]) {
                            b_in[i] = false;
                            ed.putBoolean(in_values_bool[i],b_in[i]);
                            ed.apply();
                            s_in_names[2*i+1] = mSettings.getString(in_values[2*i+1],"Авария");
                            text_zn[i+2].setTextColor(Color.RED);
                            text_zn[i+2].setText(s_in_names[2*i+1]);
                        }}
                }
                for (i = 0; i < 4; i++) {
                    // Relays are three characters apart at 34 + 3*i; 'N' sets on and 'F' sets off,
                    // and any other character keeps the stored state.
                    char rel = messageContent.charAt(i*3+34);
                    if (rel == 'N') {
                        b_sost_rele[i] = mSettings.getBoolean(rele_values[i],false);
                        if (!b_sost_rele[i]) {
                            b_sost_rele[i] = true;
                            ed.putBoolean(rele_values[i],b_sost_rele[i]);
                            ed.apply();
                        }}
                    if (rel == 'F'){
                        b_sost_rele[i] = mSettings.getBoolean(rele_values[i],false);
                        if (b_sost_rele[i]) {
                            b_sost_rele[i] = false;
                            ed.putBoolean(rele_values[i],b_sost_rele[i]);
                            ed.apply();
                        }}
                    // The switch is set with need_sms false, so mirroring the device state does
                    // not send a command back.
                    need_sms = false;
                    rele[i].setChecked(b_sost_rele[i]);
                    need_sms = true;}
                char[] t_gsm = new char[3];
                messageContent.getChars(16,19,t_gsm,0);
                T_gsm = new String(t_gsm);
                char[] v_rele = new char[4];
                messageContent.getChars(47,51,v_rele,0);
                V_rele = new String(v_rele);
                char[] b_rele = new char[4];
                messageContent.getChars(52,56,b_rele,0);
                B_rele = new String(b_rele);
                ed.putString("T_gsm",T_gsm);
                ed.putString("V_rele",V_rele);
                ed.putString("B_rele",B_rele);
                ed.apply();
                // This title matches the prosh_version 2 format written below, so the renew_znach
                // pass that follows shows the same text.
                setTitle(name+"  "+T_gsm+"°С"+" V:"+V_rele+" B:"+B_rele);
                sms_time = mSettings.getLong("date_time_sms",0l);
                date_time = getDate(sms_time);//преобразовываем из таймстампа в понятный вид
                ed.putString("date_time",date_time);
                ed.putInt("prosh_version",2);
                ed.apply();
                text_timer.setText(date_time);
            }
            else if ((messageContent.contains("REL1a="))&&(messageContent.contains("OHR"))){ // прошивка с охранным режимом
                char[] t1 = new char[3];
                messageContent.getChars(2,5,t1,0);
                s_t1 = new String(t1);
                ed.putString("s_t1",s_t1);
                ed.apply();
                text_zn[0].setText(s_t1);
                // The presence of "IN3=" decides whether two or three inputs are read.
                if (messageContent.contains("IN3=")) kolich_in = 3;
                else kolich_in = 2;
                int i;
                for (i=0;i<kolich_in;i++) {
                    // Inputs are seven characters apart at 12 + 7*i (12, 19, 26), and 'K' means
                    // normal.
                    char in = messageContent.charAt(i*7+12);
                    if (in=='K'){
                        b_in[i] = mSettings.getBoolean(in_values_bool[i],false);
                        if (!b_in[i]) {
                            b_in[i] = true;
                            ed.putBoolean(in_values_bool[i],b_in[i]);
                            ed.apply();
                            s_in_names[2*i] = mSettings.getString(in_values[2*i],"Норма");
                            text_zn[i+2].setTextColor(Color.GREEN);
                            text_zn[i+2].setText(s_in_names[2*i]);
                        }}
                    else{
                        b_in[i] = mSettings.getBoolean(in_values_bool[i],false);
                        if (b_in[i]) {
                            b_in[i] = false;
                            ed.putBoolean(in_values_bool[i],b_in[i]);
                            ed.apply();
                            s_in_names[2*i+1] = mSettings.getString(in_values[2*i+1],"Авария");
                            text_zn[i+2].setTextColor(Color.RED);
                            text_zn[i+2].setText(s_in_names[2*i+1]);}
                    }}
                if (kolich_in==2) {
                    for (i = 0; i < 2; i++) { // только два реле
                        // With two inputs, the two relays are read at indices 28 and 37, Tgsm at
                        // 42-44 and the guard digit at 51.
                        char rel = messageContent.charAt(i*9+28);
                        if (rel == 'N') {
                            b_sost_rele[i] = mSettings.getBoolean(rele_values[i],false);
                            if (!b_sost_rele[i]) {
                                b_sost_rele[i] = true;
                                ed.putBoolean(rele_values[i],b_sost_rele[i]);
                                ed.apply();
                            }}
                        if (rel == 'F') {
                            b_sost_rele[i] = mSettings.getBoolean(rele_values[i],false);
                            if (b_sost_rele[i]) {
                                b_sost_rele[i] = false;
                                ed.putBoolean(rele_values[i],b_sost_rele[i]);
                                ed.apply();
                            }}
                        need_sms = false;
                        rele[i].setChecked(b_sost_rele[i]);
                        need_sms = true;
                    }
                    char[] t_gsm = new char[3];
                    messageContent.getChars(42,45,t_gsm,0);
                    T_gsm = new String(t_gsm);
                    ed.putString("T_gsm",T_gsm);
                    ed.apply();
                    setTitle(name+" Tgsm="+T_gsm+"°С");
                    if (b_ohr_en) {
                        char ohr = messageContent.charAt(51);
                        if (ohr=='0'){ // OHR=0
                            b_ohr_sost = mSettings.getBoolean("sw_ohr_main", false); //текущее состояние охранного режима
                            if (b_ohr_sost) {
                                b_ohr_sost = false;
                                ed.putBoolean("sw_ohr_main", b_ohr_sost);
                                ed.apply();
                                flag_ohr = false;
                                t_b_ohr.setChecked(b_ohr_sost); //меняем состояние кнопки в главном окне
                                flag_ohr = true;
                            }}
                        else if (ohr=='1'){
                            b_ohr_sost = mSettings.getBoolean("sw_ohr_main", false); //текущее состояние охранного режима
                            if (!b_ohr_sost) {
                                b_ohr_sost = true;
                                ed.putBoolean("sw_ohr_main", b_ohr_sost);
                                ed.apply();
                                flag_ohr = false;
                                t_b_ohr.setChecked(b_ohr_sost); //меняем состояние кнопки в главном окне
                                flag_ohr = true;
                            }}}}
                else if (kolich_in==3) {
                    // In the three-input form, the relay count comes from whether "REL3a=" is
                    // present, and relays are read at 35 + 9*i (35, 44, 53).
                    if (messageContent.contains("REL3a=")) kolich_rele = 3;
                     else kolich_rele = 2;
                        for (i = 0; i < kolich_rele; i++) {
                            char rel = messageContent.charAt(i*9+35);
                            if (rel == 'N') {
                                b_sost_rele[i] = mSettings.getBoolean(rele_values[i],false);
                                if (!b_sost_rele[i]) {
                                    b_sost_rele[i] = true;
                                    ed.putBoolean(rele_values[i],b_sost_rele[i]);
                                    ed.apply();
                                }}
                            if (rel == 'F') {
                                b_sost_rele[i] = mSettings.getBoolean(rele_values[i],false);
                                if (b_sost_rele[i]) {
                                    b_sost_rele[i] = false;
                                    ed.putBoolean(rele_values[i],b_sost_rele[i]);
                                    ed.apply();
                                }}
                            need_sms = false;
                            rele[i].setChecked(b_sost_rele[i]);
                            need_sms = true;
                        }
                    // A third relay shifts the later fields by 9 characters: with two relays Tgsm
                    // is at 49-51 and the guard digit at 58, and with three relays they are at
                    // 58-60 and 67.
                    if (kolich_rele==2) {
                        smeshenie = 0;}
                    else if (kolich_rele==3) {
                        smeshenie = 9;}
                    char[] t_gsm = new char[3];
                    messageContent.getChars(49+smeshenie,52+smeshenie,t_gsm,0);
                    T_gsm = new String(t_gsm);
                    ed.putString("T_gsm",T_gsm);
                    ed.apply();
                    setTitle(name+" Tgsm="+T_gsm+"°С");
                    if (b_ohr_en) {
                        char ohr = messageContent.charAt(58+smeshenie);
                        if (ohr=='0'){ // OHR=0
                            b_ohr_sost = mSettings.getBoolean("sw_ohr_main", false); //текущее состояние охранного режима
                            if (b_ohr_sost) {
                                b_ohr_sost = false;
                                ed.putBoolean("sw_ohr_main", b_ohr_sost);
                                ed.apply();
                                flag_ohr = false;
                                t_b_ohr.setChecked(b_ohr_sost); //меняем состояние кнопки в главном окне
                                flag_ohr = true;
                            }}
                        else if (ohr=='1'){
                            b_ohr_sost = mSettings.getBoolean("sw_ohr_main", false); //текущее состояние охранного режима
                            if (!b_ohr_sost) {
                                b_ohr_sost = true;
                                ed.putBoolean("sw_ohr_main", b_ohr_sost);
                                ed.apply();
                                flag_ohr = false;
                                t_b_ohr.setChecked(b_ohr_sost); //меняем состояние кнопки в главном окне
                                flag_ohr = true;
                            }}}}
                // sms_time is the value read at the top of SMS_handler, so the shown time is when
                // the reply was stored, not when it was parsed.
                date_time = getDate(sms_time);//преобразовываем из таймстампа в понятный вид
                ed.putString("date_time",date_time);
                ed.putInt("prosh_version",0);
                ed.apply();
                text_timer.setText(date_time);}
            else if ((messageContent.contains("REL1a="))){
                char[] t1 = new char[3];
                messageContent.getChars(2,5,t1,0);
                s_t1 = new String(t1);
                ed.putString("s_t1",s_t1);
                ed.apply();
                text_zn[0].setText(s_t1);
                if (messageContent.contains("REL3a=")) kolich_rele = 3;
                else kolich_rele = 2;
                int i;
                for (i=0;i<kolich_rele;i++) {
                    char in = messageContent.charAt(i*7+13);
                    if (in=='N'){
                        b_in[i] = mSettings.getBoolean(in_values_bool[i],false);
                        if (!b_in[i]) {
                            b_in[i] = true;
                            ed.putBoolean(in_values_bool[i],b_in[i]);
                            ed.apply();
                            s_in_names[2*i] = mSettings.getString(in_values[2*i],"Норма");
                            text_zn[i+2].setTextColor(Color.GREEN);
                            text_zn[i+2].setText(s_in_names[2*i]);
                        }}
                    else{
                        b_in[i] = mSettings.getBoolean(in_values_bool[i],false);
                        if (b_in[i]) {
                            b_in[i] = false;
                            ed.putBoolean(in_values_bool[i],b_in[i]);
                            ed.apply();
                            s_in_names[2*i+1] = mSettings.getString(in_values[2*i+1],"Авария");
                            text_zn[i+2].setTextColor(Color.RED);
                            text_zn[i+2].setText(s_in_names[2*i+1]);}
                    }}
                if (kolich_rele==2) {
                    for (i = 0; i < kolich_rele; i++) {
                        // With two relays, they are read at 29 and 38, and Tgsm at 45-47 only when
                        // the reply contains "Tgsm=".
                        char rel = messageContent.charAt(i*9+29);
                        if (rel == 'N') {
                            b_sost_rele[i] = mSettings.getBoolean(rele_values[i],false);
                            if (!b_sost_rele[i]) {
                                b_sost_rele[i] = true;
                                ed.putBoolean(rele_values[i],b_sost_rele[i]);
                                ed.apply();
                            }}
                        if (rel == 'F') {
                            b_sost_rele[i] = mSettings.getBoolean(rele_values[i],false);
                            if (b_sost_rele[i]) {
                                b_sost_rele[i] = false;
                                ed.putBoolean(rele_values[i],b_sost_rele[i]);
                                ed.apply();
                            }}
                        need_sms = false;
                        rele[i].setChecked(b_sost_rele[i]);
                        need_sms = true;
                    }
                    if (messageContent.contains("Tgsm=")) {
                        char[] t_gsm = new char[3];
                        messageContent.getChars(45,48,t_gsm,0);
                        T_gsm = new String(t_gsm);
                        ed.putString("T_gsm",T_gsm);
                        ed.apply();
                        setTitle(name+" Tgsm="+T_gsm+"°С");
                    }
                    else {
                        // Without "Tgsm=" the stored value becomes "--"; the title here still uses
                        // the old field, but the next renew_znach pass shows "--".
                        ed.putString("T_gsm","--");
                        ed.apply();
                        setTitle(name+"  Tgsm="+T_gsm+"°С");
                    }
                }
                else {
                    for (i = 0; i < kolich_rele; i++) {
                        // With three relays, they are read at 36, 45 and 54, and Tgsm at 61-63.
                        char rel = messageContent.charAt(i*9+36);
                        if (rel == 'N') {
                            b_sost_rele[i] = mSettings.getBoolean(rele_values[i],false);
                            if (!b_sost_rele[i]) {
                                b_sost_rele[i] = true;
                                ed.putBoolean(rele_values[i],b_sost_rele[i]);
                                ed.apply();
                            }}
                        if (rel == 'F') {
                            b_sost_rele[i] = mSettings.getBoolean(rele_values[i],false);
                            if (b_sost_rele[i]) {
                                b_sost_rele[i] = false;
                                ed.putBoolean(rele_values[i],b_sost_rele[i]);
                                ed.apply();
                            }}
                        need_sms = false;
                        rele[i].setChecked(b_sost_rele[i]);
                        need_sms = true;
                    }
                    if (messageContent.contains("Tgsm=")) {
                        char[] t_gsm = new char[3];
                        messageContent.getChars(61,64,t_gsm,0);
                        T_gsm = new String(t_gsm);
                        ed.putString("T_gsm",T_gsm);
                        ed.apply();
                        setTitle(name+"  Tgsm="+T_gsm+"°С");
                    }
                    else {
                        ed.putString("T_gsm","--");
                        ed.apply();
                        setTitle(name+" Tgsm="+T_gsm+"°С");
                    }
                }
                date_time = getDate(sms_time);//преобразовываем из таймстампа в понятный вид
                ed.putString("date_time",date_time);
                ed.putInt("prosh_version",0);
                ed.apply();
                text_timer.setText(date_time);}
            else if ((messageContent.contains("Tm="))){ // прошивка с датчиком напряжения АКБ
                // A 'U' at index 36 selects the battery layout (prosh_version 11); any other
                // character there selects the five-input layout (prosh_version 1).
                char proverk = messageContent.charAt(36); //проверка на U
                if (proverk=='U'){
                    char[] t1 = new char[3];
                    messageContent.getChars(2,5,t1,0);
                    s_t1 = new String(t1);
                    ed.putString("s_t1",s_t1);
                    ed.apply();
                    text_zn[0].setText(s_t1);
                    // The battery layout has a single input at index 11, where 'O' means normal.
                    char in = messageContent.charAt(11); //всего один вход
                    if (in=='O'){
                        b_in[0] = mSettings.getBoolean(in_values_bool[0],false);
                        if (!b_in[0]) {
                            b_in[0] = true;
                            ed.putBoolean(in_values_bool[0],b_in[0]);
                            ed.apply();
                            s_in_names[0] = mSettings.getString(in_values[0],"Норма");
                            text_zn[2].setTextColor(Color.GREEN);
                            text_zn[2].setText(s_in_names[0]);}}
                    else{
                        b_in[0] = mSettings.getBoolean(in_values_bool[0],false);
                        if (b_in[0]) {
                            b_in[0] = false;
                            ed.putBoolean(in_values_bool[0],b_in[0]);
                            ed.apply();
                            s_in_names[1] = mSettings.getString(in_values[1],"Авария");
                            text_zn[2].setTextColor(Color.RED);
                            text_zn[2].setText(s_in_names[1]);}}
                     // только два реле
                    for (int i = 0; i < 2; i++) {
                        // The two relays are read at 19 and 26, Tgsm at 31-33, and the battery
                        // field at 36-43.
                        char rel = messageContent.charAt(i*7+19);
                        if (rel == 'N') {
                            b_sost_rele[i] = mSettings.getBoolean(rele_values[i],false);
                            if (!b_sost_rele[i]) {
                                b_sost_rele[i] = true;
                                ed.putBoolean(rele_values[i],b_sost_rele[i]);
                                ed.apply();
                            }}
                        if (rel == 'F') {
                            b_sost_rele[i] = mSettings.getBoolean(rele_values[i],false);
                            if (b_sost_rele[i]) {
                                b_sost_rele[i] = false;
                                ed.putBoolean(rele_values[i],b_sost_rele[i]);
                                ed.apply();
                            }}
                        need_sms = false;
                        rele[i].setChecked(b_sost_rele[i]);
                        need_sms = true;
                    }
                    char[] t_gsm = new char[3];
                    messageContent.getChars(31,34,t_gsm,0);
                    T_gsm = new String(t_gsm);
                    char[] u = new char[8]; //место, которое занимает напряжение АКБ
                    // The eight characters copied start at the 'U' marker itself, and that text is
                    // shown unchanged in the title.
                    messageContent.getChars(36,44,u,0);
                    Ubat = new String(u);
                    ed.putString("T_gsm",T_gsm);
                    ed.putString("Ubat",Ubat);
                    ed.apply();
                    setTitle(name+" Tgsm="+T_gsm+"°С  "+Ubat);
                    date_time = getDate(sms_time);//преобразовываем из таймстампа в понятный вид
                    ed.putString("date_time",date_time);
                    ed.putInt("prosh_version",11); // версия прошивки с АКБ обозначается 11
                    ed.apply();
                    text_timer.setText(date_time);}
                else{
                    char[] t1 = new char[3];
                    messageContent.getChars(2,5,t1,0);
                    s_t1 = new String(t1);
                    ed.putString("s_t1",s_t1);
                    ed.apply();
                    text_zn[0].setText(s_t1);
                    int i;
                    for (i=0;i<5;i++) {
                        // Five-input layout: inputs at 10-14 with '+' meaning normal, relays at 21
                        // + 7*i (21, 28, 35, 42), and Tgsm at 47-49.
                        char in = messageContent.charAt(i+10);
                        if (in=='+'){
                            b_in[i] = mSettings.getBoolean(in_values_bool[i],false);
                            if (!b_in[i]) {
                                b_in[i] = true;
                                ed.putBoolean(in_values_bool[i],b_in[i]);
                                ed.apply();
                                s_in_names[2*i] = mSettings.getString(in_values[2*i],"Норма");
                                text_zn[i+2].setTextColor(Color.GREEN);
                                text_zn[i+2].setText(s_in_names[2*i]);
                            }}
                        else{
                            b_in[i] = mSettings.getBoolean(in_values_bool[i],false);
                            if (b_in[i]) {
                                b_in[i] = false;
                                ed.putBoolean(in_values_bool[i],b_in[i]);
                                ed.apply();
                                s_in_names[2*i+1] = mSettings.getString(in_values[2*i+1],"Авария");
                                text_zn[i+2].setTextColor(Color.RED);
                                text_zn[i+2].setText(s_in_names[2*i+1]);}
                        }}
                    for (i = 0; i < 4; i++) {
                        char rel = messageContent.charAt(i*7+21);
                        if (rel == 'N') {
                            b_sost_rele[i] = mSettings.getBoolean(rele_values[i],false);
                            if (!b_sost_rele[i]) {
                                b_sost_rele[i] = true;
                                ed.putBoolean(rele_values[i],b_sost_rele[i]);
                                ed.apply();
                            }}
                        if (rel == 'F') {
                            b_sost_rele[i] = mSettings.getBoolean(rele_values[i],false);
                            if (b_sost_rele[i]) {
                                b_sost_rele[i] = false;
                                ed.putBoolean(rele_values[i],b_sost_rele[i]);
                                ed.apply();
                            }}
                        need_sms = false;
                        rele[i].setChecked(b_sost_rele[i]);
                        need_sms = true;
                    }
                    char[] t_gsm = new char[3];
                    messageContent.getChars(47,50,t_gsm,0);
                    T_gsm = new String(t_gsm);
                    ed.putString("T_gsm",T_gsm);
                    ed.apply();
                    setTitle(name+"  Tgsm="+T_gsm+"°С");
                    date_time = getDate(sms_time);//преобразовываем из таймстампа в понятный вид
                    ed.putString("date_time",date_time);
                    ed.putInt("prosh_version",1);
                    ed.apply();
                    text_timer.setText(date_time);
                }
            }
            } catch (IndexOutOfBoundsException ignored) {
                // сообщение короче ожидаемого формата, пропускаем его
            }
            // The flag is cleared even when parsing stopped early, so the same stored reply is not
            // parsed again on every tick.
            ed.putBoolean("flag_sms",false);
            ed.apply();
        }
        // The age is shown in whole units by integer division: under 60 s in green seconds, under
        // an hour in minutes (150 s gives "( >2 мин)"), under a day in salmon hours, and otherwise
        // in red days.
        if (sms_time==0l) text_temp.setText("--"); // вывод времени с момента получения посл смски
        else{
            time_my = System.currentTimeMillis();
            long time_razn = (time_my-sms_time)/1000;
            if ((time_razn<60)){
                text_temp.setTextColor(Color.GREEN);
                String s_razn = String.valueOf(time_razn);
                text_temp.setText("("+s_razn+" сек)");}
            else if ((time_razn>=60)&&(time_razn<3600)){
                String s_razn = String.valueOf(time_razn/60);
                text_temp.setTextColor(yellowgreen);
                text_temp.setText("( >"+s_razn+" мин)");}
            else if ((time_razn>=3600)&&(time_razn<86400)){
                String s_razn = String.valueOf(time_razn/3600);
                text_temp.setTextColor(salmon);
                text_temp.setText("( >"+s_razn+" час)");}
            else if (time_razn>=86400) {
                String s_razn = String.valueOf(time_razn/86400);
                text_temp.setTextColor(Color.RED);
                text_temp.setText("( >"+s_razn+" дней)");}
        }}
    // проверяет ответ реле на команду переключения, возвращает true, если ответ получен
    public boolean SMS_handler_rele() {
        // A stored reply older than 60 s is treated as absent and erased. "a OK" confirms the
        // single relay in field i, and "RELAl" or "REL13 OK" confirms all four relays. On a match,
        // the state already written to b_sost_rele by the command is saved and shown, and the
        // reply is cleared so it confirms only once.
        boolean per = false;
        SharedPreferences.Editor ed = mSettings.edit();
        Long sms_time_rele = mSettings.getLong("date_time_sms_rele", 0l);
        Long time_my_rele = System.currentTimeMillis();
        Long time_razn_rele = (time_my_rele - sms_time_rele) / 1000;

        // For example, a reply stored 75 s ago gives 75 > 60, so it cannot confirm the current
        // command.
        if (time_razn_rele>60){messageContent="";ed.putString("SMS_from_rele_rele","");ed.apply();}
        else {messageContent = mSettings.getString("SMS_from_rele_rele","");}

        if (messageContent.contains("a OK")) {
            // если пришло сообщение что все ок то нужно сразу обнулить сообщение
            ed.putBoolean(rele_values[i],b_sost_rele[i]);
            ed.apply();
            need_sms = false;
            rele[i].setChecked(b_sost_rele[i]);
            need_sms = true;
            Toast.makeText(getApplicationContext(),"Выполнено",Toast.LENGTH_LONG).show();
            ed.putString("SMS_from_rele_rele","");
            ed.apply();
            per = true;
        }
        else if (messageContent.contains("RELAl")||(messageContent.contains("REL13 OK"))) {
            // если пришло сообщение что все ок то нужно сразу обнулить сообщение
            need_sms = false;
            // The loop variable shadows the field i, so the pending single-relay index is left
            // untouched.
            for (int i=0;i<4;i++){
                rele[i].setChecked(b_sost_rele[i]);
                ed.putBoolean(rele_values[i],b_sost_rele[i]);
                ed.apply();}
            Toast.makeText(getApplicationContext(),"Выполнено",Toast.LENGTH_LONG).show();
            need_sms = true;
            ed.putString("SMS_from_rele_rele","");
            ed.apply();
            per = true;
        }
    return per;
    }
    public boolean SMS_handler_ohr(){ // возвращает true, если получен ответ об охране
        // Like SMS_handler_rele but with a 30 s window and exact matches: "Ohr OK" keeps the
        // requested guard state, and "Ohr ER" turns the toggle back. A stale reply is ignored here
        // but not erased.
        boolean per = false;
        SharedPreferences.Editor ed = mSettings.edit();
        Long sms_time_ohr = mSettings.getLong("date_time_sms_ohr", 0l);
        Long time_my_ohr = System.currentTimeMillis();
        Long time_razn_ohr = (time_my_ohr - sms_time_ohr) / 1000;
        if (time_razn_ohr>30){messageContent = "";}
        else {messageContent = mSettings.getString("SMS_from_rele_ohr","");}

        if(messageContent.equals("Ohr OK")) {
            // b_ohr_sost already holds the requested state, set by the toggle listener or
            // silent_ohr before the command was sent.
            ed.putBoolean("sw_ohr_main", b_ohr_sost);
            ed.apply();
            flag_ohr = false;
            t_b_ohr.setChecked(b_ohr_sost); //меняем на текущей кнопке ее состояние
            flag_ohr = true;
            Toast.makeText(getApplicationContext(),"Выполнено",Toast.LENGTH_LONG).show();
            ed.putString("SMS_from_rele_ohr","");
            ed.apply();
            per = true;
        }
        else if(messageContent.equals("Ohr ER")){
            flag_ohr = false;
            // The toggle goes back to the opposite of the requested state; b_ohr_sost and the
            // stored sw_ohr_main are not changed.
            t_b_ohr.setChecked(!b_ohr_sost); // возвращаем кнопку в прежнее состояние
            flag_ohr = true;
            Toast.makeText(getApplicationContext(),"Не включено, проверьте норму всех датчиков",Toast.LENGTH_LONG).show();
            ed.putString("SMS_from_rele_ohr","");
            ed.apply();
            per = true;
        }
        return per;
    }
    public void sms_send(int i){ // передаем номер команды смс
        // The sent and delivered broadcasts go to the sendSms and deliverySms receivers registered
        // in onResume; request code 0 is used for both.
        PendingIntent sentPI = PendingIntent.getBroadcast(this,0,new Intent(SENT),0);
        PendingIntent deliveredPI = PendingIntent.getBroadcast(this,0,new Intent(DELIVERED),0);
        // The phone number is re-read on every send, so a number changed in settings takes effect
        // straight away.
        phone = mSettings.getString("phone_rele","");
        SmsManager smsManager = SmsManager.getDefault();
        try{
            // Any exception from the send, or from indexing the command table, ends in the
            // no-permission toast.
            smsManager.sendTextMessage(phone,null, sms_send[i],sentPI, deliveredPI ); // сюда передаем массив смс с соответствующим i
            Toast.makeText(this,"SMS: "+ sms_send[i],Toast.LENGTH_LONG).show();
        }
        catch(Exception e){  Toast.makeText(getApplicationContext(),"У приложения нет разрешения на отправку СМС",Toast.LENGTH_LONG).show(); e.printStackTrace();}
    }
    /**
     * Long-press guard change: it flips the stored guard state using commands 13/14 and does not
     * touch the toggle first. The toggle follows only when SMS_handler_ohr sees "Ohr OK".
     */
    public void silent_ohr(){
        b_ohr_sost = mSettings.getBoolean("sw_ohr_main",false); //текущее состояние охранного режима
        if (!b_ohr_sost){b_ohr_sost=true;sms_send(13);  String st = "Включение охраны...";timer_start_ohr(st);}
        else{
            b_ohr_sost = false;sms_send(14);  String st = "Выключение охраны...";timer_start_ohr(st);}
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // пересоздание окна приложения
        mSettings = getSharedPreferences(APP_PREF, MODE_PRIVATE);
        // The theme has to be set before super.onCreate and setContentView so the layout is
        // inflated with it; a stored b_theme of true selects AppTheme, and otherwise DarkTheme.
        theme=mSettings.getBoolean("b_theme",false)?R.style.AppTheme:R.style.DarkTheme;
        setTheme(theme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        permissions(); // проверяет разрешение на смс
        text_synh = (TextView) findViewById(R.id.text_sinhr);
        text_timer = (TextView) findViewById(R.id.TimerText); //время
        text_permissions = (TextView) findViewById(R.id.text_permissions); //отсутствие разрешений
        // массив текстовых названий 11 шт.
        text = new TextView[11];
        text[0] = (TextView) findViewById(R.id.texttempr1); //темп сенсор 1
        text[1] = (TextView) findViewById(R.id.texttempr2); //темп сенсор 2
        text[2] = (TextView) findViewById(R.id.text_in1); //in1
        text[3] = (TextView) findViewById(R.id.text_in2); //in2
        text[4] = (TextView) findViewById(R.id.text_in3); //in3
        text[5] = (TextView) findViewById(R.id.text_in4); //in4
        text[6] = (TextView) findViewById(R.id.text_in5); //in5
        text[7] = (TextView) findViewById(R.id.textrele1); //реле 1
        text[8] = (TextView) findViewById(R.id.textrele2); //реле 2
        text[9] = (TextView) findViewById(R.id.textrele3); //реле 3
        text[10] = (TextView) findViewById(R.id.textrele4); //реле 4
        // массив текстов с состоянием датчиков температуры и входов 7 шт.
        text_zn = new TextView[7];
        text_zn[0] = (TextView) findViewById(R.id.tempr1); //темп сенсор 1
        text_zn[1] = (TextView) findViewById(R.id.tempr2); //темп сенсор 2
        text_zn[2] = (TextView) findViewById(R.id.in1); //in1
        text_zn[3] = (TextView) findViewById(R.id.in2); //in2
        text_zn[4] = (TextView) findViewById(R.id.in3); //in3
        text_zn[5] = (TextView) findViewById(R.id.in4); //in4
        text_zn[6] = (TextView) findViewById(R.id.in5); //in5
        // массив переключателей 4 шт.
        rele = new Switch[4];
        rele[0] = (Switch) findViewById(R.id.switch1);
        rele[1] = (Switch) findViewById(R.id.switch2);
        rele[2] = (Switch) findViewById(R.id.switch3);
        rele[3] = (Switch) findViewById(R.id.switch4);
        // текстовые метки для обозначения лимитов температурных 4 шт
        text_tempr_lim = new TextView[4];
        text_tempr_lim[0] = (TextView) findViewById(R.id.text_lim_t1);          // нижний предел сенсора 1
        text_tempr_lim[1] = (TextView) findViewById(R.id.text_lim_t1_hi);       // верхний предел сенсора 1
        text_tempr_lim[2] = (TextView) findViewById(R.id.text_lim_t2);          // нижний предел сенсора 2
        text_tempr_lim[3] = (TextView) findViewById(R.id.text_lim_t2_hi);       // верхний предел сенсора 2
        // текстовые показатели каких температур 2 шт.
        text_C_t = new TextView[2];
        text_C_t[0] = (TextView) findViewById(R.id.text_C_t1);
        text_C_t[1] = (TextView) findViewById(R.id.text_C_t2);
        text_temp = (TextView) findViewById(R.id.text_temp); //сколько времени прошло с последнего сообщения
        Timer_text_test = (TextView) findViewById(R.id.Timer_text_test);
        all =  new Button[2];
        all[0] = (Button) findViewById(R.id.b_all_on); //вкл все
        all[1] = (Button) findViewById(R.id.b_all_off); //выкл все
        synh = (Button) findViewById(R.id.b_chek_main); //запрос состояния у приборов
        t_b_ohr = (ToggleButton) findViewById(R.id.t_b_ohr); //кнопка охраны
        mSettings = getSharedPreferences(APP_PREF, MODE_PRIVATE);
        text_privet = (TextView) findViewById(R.id.text_privet);
        phone = mSettings.getString("phone_rele","+7");
        // Each switch is restored with setChecked before its listener is attached, so restoring
        // saved states sends no SMS.
        b_sost_rele = new Boolean[4];
        st_lim = new String[4];
        int i;
        for (i=0;i<4;i++) {
            b_sost_rele[i] = mSettings.getBoolean(rele_values[i],false);
            rele[i].setChecked(b_sost_rele[i]);
            st_lim[i] = mSettings.getString(values_t_lim[i],"");
            rele[i].setOnCheckedChangeListener(rele_sw_listener);}
        // The numbers of relays, inputs and temperature sensors set in settings; they control how
        // many rows are made visible below.
        i_rel = mSettings.getInt("sp_rel",0);
        i_in = mSettings.getInt("sp_in",0);
        i_tempr = mSettings.getInt("sp_tempr",0);
        b_ohr_en =  mSettings.getBoolean("sw_ohr_en",false);
        b_ohr_sost = mSettings.getBoolean("sw_ohr_main",false); //текущее состояние охранного режима
        date_time = mSettings.getString("date_time","");
        text_timer.setText(date_time);

        s_t1 = mSettings.getString("s_t1","--");
        s_t2 = mSettings.getString("s_t2","--");
        text_zn[0].setText(s_t1);
        text_zn[1].setText(s_t2);
        // первый запуск - показываем приветствие
        if (phone.equals("+7")){
            // если пустой номер, то по нажатию на текст попадаем на создание нового устройства
            View.OnClickListener oclBtnOk = new View.OnClickListener() {
                @Override
                public void onClick(View v) { reload_when_new(); }};
            // With no device phone stored, tapping the greeting text opens the new-device screen.
            text_privet.setOnClickListener(oclBtnOk);
            setTitle("GardeVik");}
        else { // проверка соответствия цифр для настройки появления кнопок и прочих символов
            name = mSettings.getString("name","");
            T_gsm = mSettings.getString("T_gsm","--");
            V_rele = mSettings.getString("V_rele","--");
            B_rele = mSettings.getString("B_rele","--");
            Ubat = mSettings.getString("Ubat","--");
            prosh_version = mSettings.getInt("prosh_version",2);
            if (name.equals("")||name==null){name = "GardeVik";}
            if ((prosh_version==1)||(prosh_version==0)){setTitle(name+"  Tgsm="+T_gsm+"°С");}
            else if (prosh_version==11){setTitle(name+" Tgsm="+T_gsm+"°С  "+Ubat);} // прошивка с АКБ
            else{setTitle(name+"  "+T_gsm+"°С"+" V:"+V_rele+" B:"+B_rele);}
            text_permissions.setVisibility(View.INVISIBLE);
            text_privet.setVisibility(View.INVISIBLE); }
        // Rows, receivers and the auto request are set up only once a device phone exists.
        if (!phone.equals("+7")){
            text_synh.setVisibility(View.VISIBLE);
            text_timer.setVisibility(View.VISIBLE);
            text_temp.setVisibility(View.VISIBLE);
            synh.setVisibility(View.VISIBLE);
            // For example, i_rel=2 shows labels text[7] and text[8] and switches 0 and 1, plus
            // both all-on/all-off buttons.
            if (i_rel!=0) {
                all[0].setVisibility(View.VISIBLE);
                all[1].setVisibility(View.VISIBLE);
                for (i=0;i<i_rel;i++) {
                    text[i + 7].setVisibility(View.VISIBLE);
                    rele[i].setVisibility(View.VISIBLE);}}
            if (i_in!=0){
                for (i=0;i<i_in;i++) {
                    text[i + 2].setVisibility(View.VISIBLE);
                    text_zn[i + 2].setVisibility(View.VISIBLE);}}
            if (i_tempr!=0){
                // Each sensor i gets its low limit label at 2*i in blue with "Н " and its high
                // limit label at 2*i+1 in red with "В "; text_C_t has two entries, so at most two
                // sensors fit.
                for (i=0;i<i_tempr;i++) {
                    text[i].setVisibility(View.VISIBLE);
                    text_zn[i].setVisibility(View.VISIBLE);
                    text_C_t[i].setVisibility(View.VISIBLE);
                    text_tempr_lim[i*2].setVisibility(View.VISIBLE);
                    text_tempr_lim[i*2].setTextColor(Color.BLUE);
                    text_tempr_lim[i*2].setText("Н "+st_lim[i*2]);
                    text_tempr_lim[i*2+1].setVisibility(View.VISIBLE);
                    text_tempr_lim[i*2+1].setTextColor(Color.RED);
                    text_tempr_lim[i*2+1].setText("В "+st_lim[i*2+1]);}}
            if (b_ohr_en){t_b_ohr.setVisibility(View.VISIBLE);}
            // Set before the toggle listener is attached further down, so restoring the guard
            // state sends nothing.
            if (b_ohr_sost){
                t_b_ohr.setChecked(true);}
            else {t_b_ohr.setChecked(false);}
            // my_SMS is registered only in this branch; onDestroy wraps its unregister in a try
            // for the case where it was never registered.
            registerReceiver(my_SMS, new IntentFilter(ACTION));
            b_avto_zap_start=mSettings.getBoolean("chek_avto_zap_start",false);
            // When auto request is enabled, a status request ("Data") is sent once per activity
            // creation.
            if (b_avto_zap_start){sms_send(0);}}
        t_b_ohr.setOnLongClickListener(onLongClickListener);
        // The layout's own label texts serve as defaults, and stored user names replace them.
        s_t_names = new String[11];
        for (i=0;i<11;i++) {
            s_t_names[i] = text[i].getText().toString();
            text[i].setText(mSettings.getString(text_values[i], s_t_names[i]));
            text[i].setOnLongClickListener(onLongClickListener);}
        // s_in_names and b_in are created here, before onResume starts the poll that renew_znach
        // and SMS_handler depend on.
        s_in_names = new String[10];
        b_in = new Boolean[5];
        for (i=0;i<5;i++) {
            s_in_names[2*i] = mSettings.getString(in_values[2*i],"Норма");
            s_in_names[2*i+1] = mSettings.getString(in_values[2*i+1],"Авария");
            b_in[i] = mSettings.getBoolean(in_values_bool[i],false);
            if (b_in[i]) {text_zn[i+2].setTextColor(Color.GREEN);text_zn[i+2].setText(s_in_names[2*i]);}
            else {text_zn[i+2].setTextColor(Color.RED);text_zn[i+2].setText(s_in_names[2*i+1]);}
            text_zn[i+2].setOnLongClickListener(onLongClickListener);
        }
        // With flag_ohr false, neither branch runs, so programmatic changes to the toggle do
        // nothing here.
        t_b_ohr.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked&&flag_ohr){
                    String st = "Включение охраны...";
                    b_ohr_sost=true;
                    sms_send(11); // вкл охранки кнопкой
                    timer_start_ohr(st);}
                else if(flag_ohr) {
                    String st = "Выключение охраны...";
                    b_ohr_sost = false;
                    sms_send(12);
                    timer_start_ohr(st);}
            }});
        // All-on marks every relay as on before any reply; timer_start is given flag 1 so the
        // timeout does not revert the switches.
        View.OnClickListener allonBtn = new View.OnClickListener() {
            @Override
            public void onClick(View v) { sms_send(9);
                for (int i=0;i<4;i++){b_sost_rele[i]=true;}
                st_deistv = "Выполняется включение всех...";timer_start(st_deistv,1);
            }};
        all[0].setOnClickListener(allonBtn);
        View.OnClickListener alloffBtn = new View.OnClickListener() {
            @Override
            public void onClick(View v) {sms_send(10);
                for (int i=0;i<4;i++){b_sost_rele[i]=false;}
                st_deistv = "Выполняется выключение всех...";timer_start(st_deistv,1);
            }};
        all[1].setOnClickListener(alloffBtn);
        View.OnClickListener zapr_sost = new View.OnClickListener() {
            @Override
            public void onClick(View v) {sms_send(0);
            }};
        synh.setOnClickListener(zapr_sost);
        }
    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.my_menu, menu);
        menu.setGroupVisible(R.id.group1,false);
        // Menu entries whose screens have nothing to configure are hidden, based on the counts
        // loaded in onCreate.
        if (i_in==0){ // если нет устройств, то не рисуем настройку
            MenuItem item1 = menu.findItem(R.id.menu_settings_dop);
            item1.setVisible(false);}
        if (i_rel==0){ // если нет устройств, то не рисуем настройку
            MenuItem item2 = menu.findItem(R.id.menu_settings_scen);
            item2.setVisible(false);}
        if (phone.equals("+7")){ // если номер не задан, то не рисуем настройку
            MenuItem item3 = menu.findItem(R.id.menu_settings_call);
            item3.setVisible(false);}
        return true;
    }
    @Override
     public boolean onOptionsItemSelected( MenuItem item){// обрабатываем нажатие на определенный пункт
        // Each settings screen finishes this activity so it is rebuilt with fresh settings when
        // reopened; the instructions screen keeps it on the back stack.
        switch(item.getItemId()){
            case R.id.menu_settings:
                Intent intent_new_device = new Intent(this, new_device.class);
                startActivity(intent_new_device);finish();break; // закрываем текущий экран
            case R.id.menu_settings_dop:
                Intent intent_set_dop = new Intent(this, settings_dop.class);
                startActivity(intent_set_dop);finish();break;
            case R.id.menu_settings_scen:
                Intent intent_set_scen = new Intent(this, settings_scen.class);
                startActivity(intent_set_scen);finish();break;
            case R.id.menu_settings_call:
                Intent intent_set_call = new Intent(this, activity_phone_call.class);
                startActivity(intent_set_call);finish();break;
            case R.id.menu_instr:
                Intent intent_instr = new Intent(this, instr_tp.class);
                startActivity(intent_instr);break;
        }
        return true;
    }
    protected void my_names(){
        LayoutInflater li = LayoutInflater.from(context);
        View promptsView = li.inflate(R.layout.my_names, null); // диалог для ввода названия
        AlertDialog.Builder mDialogBuilder = new AlertDialog.Builder(context);
        mDialogBuilder.setView(promptsView);
        input_text = (EditText) promptsView.findViewById(R.id.input_text);
        // k indexes text and text_values (0-1 temperature labels, 2-6 inputs, 7-10 relays).
        s_t_names[k] = text[k].getText().toString(); // берем текст того, на что нажали
        input_text.setText(mSettings.getString(text_values[k],s_t_names[k]));
        input_text.selectAll(); //выделяет весь текст в редактируемой строке
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard's visibility, so the same call is used to show it
        // here and to hide it after OK or Cancel.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0); // показать клавиатуру
        mDialogBuilder.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                s_t_names[k] = input_text.getText().toString(); // записываем по нажатию строку в параметр
                // An empty entry is replaced with a fixed placeholder, so the stored label is
                // never empty.
                if (s_t_names[k].equals("")) s_t_names[k] = "Задано пустое значение";
                SharedPreferences.Editor ed = mSettings.edit();
                ed.putString(text_values[k], s_t_names[k]);
                ed.apply();
                text[k].setText(mSettings.getString(text_values[k],""));
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0); // скрыть клавиатуру
                }}).setNegativeButton("Отмена",
                new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog,int id) {
                        dialog.cancel(); // закрывает диалоговое окошко
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0); // скрыть клавиатуру
                    }});
        AlertDialog alertDialog = mDialogBuilder.create();
        alertDialog.show();
    }
    protected void my_names_in(){
        LayoutInflater li = LayoutInflater.from(context);
        View promptsView = li.inflate(R.layout.my_names_in, null); // диалог для ввода названий состояний входа
        AlertDialog.Builder mDialogBuilder = new AlertDialog.Builder(context);
        mDialogBuilder.setView(promptsView);
        input_text_in_n = (EditText) promptsView.findViewById(R.id.edit_t_norma);
        input_text_in_av = (EditText) promptsView.findViewById(R.id.edit_t_avar);
        // k is the input index 0-4, so its label pair is at 2*k and 2*k+1 and its state label is
        // text_zn[k+2].
        input_text_in_n.setText(mSettings.getString(in_values[k*2],s_in_names[k*2]));
        input_text_in_n.selectAll();
        input_text_in_av.setText(mSettings.getString(in_values[k*2+1],s_in_names[k*2+1]));
        input_text_in_av.selectAll();
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0); // показать клавиатуру
        mDialogBuilder.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                s_in_names[k*2] = input_text_in_n.getText().toString(); // записываем по нажатию строку в параметр
                // Empty entries fall back to the default normal and alarm texts.
                if (s_in_names[k*2].equals("")) s_in_names[k*2] = "Норма";
                s_in_names[k*2+1] = input_text_in_av.getText().toString(); // записываем по нажатию строку в параметр
                if (s_in_names[k*2+1].equals("")) s_in_names[k*2+1] = "Авария";
                SharedPreferences.Editor ed = mSettings.edit();
                ed.putString(in_values[k*2], s_in_names[k*2]);
                ed.putString(in_values[k*2+1], s_in_names[k*2+1]);
                ed.apply();
                // The visible label is refreshed with whichever of the two names matches the
                // input's current state.
                if (b_in[k]){text_zn[k+2].setText(s_in_names[k*2]);}
                else {text_zn[k+2].setText(s_in_names[k*2+1]);}
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0); // скрыть клавиатуру
            }}).setNegativeButton("Отмена",
                new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog,int id) {
                        dialog.cancel(); // закрывает диалоговое окошко
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0); // скрыть клавиатуру
                    }});
        AlertDialog alertDialog = mDialogBuilder.create();
                alertDialog.show();
    }
    /**
     * Long-pressing a label sets k and opens the rename dialog; long-pressing the guard toggle
     * sends the guard command without changing the toggle first.
     */
    private View.OnLongClickListener onLongClickListener = new View.OnLongClickListener(){
        @Override
        public boolean onLongClick(View v) {
            // долгое нажатие - переименование метки
            switch(v.getId()){
                case R.id.texttempr1: k=0;my_names(); break;
                case R.id.texttempr2: k=1;my_names(); break;
                case R.id.text_in1: k=2;my_names(); break;
                case R.id.text_in2: k=3;my_names(); break;
                case R.id.text_in3: k=4;my_names(); break;
                case R.id.text_in4: k=5;my_names(); break;
                case R.id.text_in5: k=6;my_names(); break;
                case R.id.textrele1: k=7;my_names(); break;
                case R.id.textrele2: k=8;my_names(); break;
                case R.id.textrele3: k=9;my_names(); break;
                case R.id.textrele4: k=10;my_names(); break;
                // названия состояний входов
                case R.id.in1: k=0;my_names_in(); break;
                case R.id.in2: k=1;my_names_in(); break;
                case R.id.in3: k=2;my_names_in(); break;
                case R.id.in4: k=3;my_names_in(); break;
                case R.id.in5: k=4;my_names_in(); break;
                case R.id.t_b_ohr: silent_ohr(); break;
            }
            return true;
        }
    };
    /**
     * Stores the switch's index in the field i before calling rele_switches, which reads it there.
     */
    CompoundButton.OnCheckedChangeListener rele_sw_listener = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    switch (buttonView.getId()) {
                        case R.id.switch1: i = 0; rele_switches(isChecked); break;
                        case R.id.switch2: i = 1; rele_switches(isChecked); break;
                        case R.id.switch3: i = 2; rele_switches(isChecked); break;
                        case R.id.switch4: i = 3; rele_switches(isChecked); break; }}};
    protected void rele_switches(boolean isChecked){
        // b_sost_rele is always updated, even when need_sms is false, so timer reverts keep it in
        // step with the switch; for example relay index 2 turned on sends sms_send[3], "3 on", and
        // turning it off sends "3 of".
        if (isChecked) {b_sost_rele[i] = true;if (need_sms){sms_send(i+1);st_deistv = "Выполняется включение..."; timer_start(st_deistv,0);}}//отправка смс при включении и переключении реле
        else {b_sost_rele[i] = false;if (need_sms) {sms_send(i+5);st_deistv = "Выполняется выключение...";timer_start(st_deistv,0);} }//отправка смс при выключении и переключении реле
    }
    /////////////////////////////////////////
    //////////// ТАЙМЕР РАБОЧИЙ/////////////
    protected void onResume() {
        // The receivers for the sent and delivered broadcasts live from here until onStop.
        super.onResume();
        registerReceiver(sendSms, new IntentFilter(SENT));
        registerReceiver(deliverySms, new IntentFilter(DELIVERED));

        // A new Timer is made on each resume, because the one cancelled in onPause cannot schedule
        // tasks again.
        timer = new Timer();
        mTimerTask = new MyTimerTask();
        // This is the main one-second poll, cancelled in onPause. The auto status request is
        // sent once, from onCreate.
        timer.schedule(mTimerTask, 0l, 1000l);
    }
    /**
     * Stops the one-second poll while the screen is not in the foreground.
     */
    protected void onPause() {super.onPause(); timer.cancel();}
    protected void onStop() {
        // The try lets onStop run even if a receiver was never registered.
        try{ unregisterReceiver(sendSms);unregisterReceiver(deliverySms);} catch (Exception ignored) {}
        super.onStop();}
    protected void onDestroy() {
        // A wait for a relay or guard reply stops with the screen, and its dialog is closed. The
        // SMS receiver from onCreate is removed; without a device phone none was registered.
        if (timer_rele1!=null){timer_rele1.cancel();timer_rele2.cancel();}
        if (timer_ohr1!=null){timer_ohr1.cancel();timer_ohr2.cancel();}
        if (timer_prog!=null){hideDialog();}
        try{ unregisterReceiver(my_SMS);} catch (Exception ignored) {}
        super.onDestroy();finish();}
    public void timer_start(String st,int flag_all){
        // A reply that came after an earlier command timed out must not confirm this one.
        mSettings.edit().putString("SMS_from_rele_rele","").apply();
        // After the dialog opens, the one-second task polls for a confirmation while the second
        // timer fires once after 60 s; flag_all 0 reverts the single switch at timeout, and 1 only
        // closes the dialog.
        setDialog(st);timer_rele1=new Timer();
        timer_rele2=new Timer();
        mTimerTask_rele1 = new MyTimerTask_rele1();timer_rele1.schedule(mTimerTask_rele1, 0l, 1000l); //period in ms
        if (flag_all==0){mTimerTask_rele2 = new MyTimerTask_rele2();timer_rele2.schedule(mTimerTask_rele2, 60000l);}  //60000
        else if(flag_all==1){mTimerTask_rele2_all = new MyTimerTask_rele2_all();timer_rele2.schedule(mTimerTask_rele2_all, 60000l); }
    }
    public void timer_start_ohr(String st){
        mSettings.edit().putString("SMS_from_rele_ohr","").apply();
        // Same scheme for the guard command, with a 60 s timeout that puts the toggle back.
        setDialog(st);timer_ohr1=new Timer();timer_ohr2=new Timer();
        mTimerTask_ohr1 = new MyTimerTask_ohr1();timer_ohr1.schedule(mTimerTask_ohr1, 0l, 1000l); //period in ms
        mTimerTask_ohr2 = new MyTimerTask_ohr2();timer_ohr2.schedule(mTimerTask_ohr2, 60000l);
    }
    /**
     * The main poll. The timestamp is formatted on the timer thread, but the parsing and redrawing
     * are posted to the UI thread because they change views; SMS_handler runs before renew_znach.
     */
    class MyTimerTask extends TimerTask {// опрос в секундах
        @Override
        public void run() {
            Calendar calendar = Calendar.getInstance();
            TimeZone tz = calendar.getTimeZone();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            sdf.setTimeZone(tz);
            strDate = sdf.format(calendar.getTime());
            runOnUiThread(new Runnable() { public void run() {
                SMS_handler();
                renew_znach();  }});}}
    class MyTimerTask_rele1 extends TimerTask {// опрос в секундах
        @Override
        public void run() {runOnUiThread(new Runnable() {
            // On confirmation, both timers stop so the 60 s timeout cannot revert a confirmed
            // switch.
            public void run() { if (SMS_handler_rele()){
                hideDialog(); timer_rele2.cancel();timer_rele1.cancel();}
            }});}}
    class MyTimerTask_rele2 extends TimerTask {// ответ не пришел за минуту
        @Override public void run() {
            runOnUiThread(new Runnable() {public void run() { timer_rele1.cancel();
                // Sets switch i to the opposite of the requested state with need_sms false; the
                // listener still runs and writes the reverted value back into b_sost_rele[i].
                need_sms = false;rele[i].setChecked(!b_sost_rele[i]);need_sms = true;
                hideDialog();Toast.makeText(getApplicationContext(),"Ответ не получен, рекомендуется запросить состояние",Toast.LENGTH_LONG).show();
                timer_rele2.cancel();}});}}
    class MyTimerTask_rele2_all extends TimerTask {// ответ не пришел за минуту
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                public void run() {
                    // After all-on or all-off times out, the switches keep the requested states
                    // already in b_sost_rele; only the dialog closes.
                    timer_rele1.cancel();hideDialog();
                    Toast.makeText(getApplicationContext(),"Ответ не получен, рекомендуется запросить состояние",Toast.LENGTH_LONG).show();
                    timer_rele2.cancel();}});}}
    ///////////////////////////////////////////
    class MyTimerTask_ohr1 extends TimerTask {// опрос в секундах
        @Override public void run() {runOnUiThread(new Runnable() {
            // On "Ohr OK" or "Ohr ER", the wait ends and the timeout timer is cancelled.
            public void run() { if (SMS_handler_ohr()){hideDialog();timer_ohr2.cancel();timer_ohr1.cancel();}
            }});}}
    class MyTimerTask_ohr2 extends TimerTask {// ответ не пришел за минуту
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                // Turns the toggle back to the opposite of the requested state with flag_ohr
                // false, so no command is sent; b_ohr_sost and the stored sw_ohr_main keep their
                // values.
                public void run() { timer_ohr1.cancel();flag_ohr = false;t_b_ohr.setChecked(!b_ohr_sost);
                    flag_ohr = true;hideDialog();Toast.makeText(getApplicationContext(),"Ответ не получен, рекомендуется запросить состояние",Toast.LENGTH_LONG).show(); timer_ohr2.cancel();
                }});}}
    /////////////////////////////////////////////////
}
