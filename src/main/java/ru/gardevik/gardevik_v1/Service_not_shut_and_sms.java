/*
 * Turns an SMS body from the "sms_body" extra into a notification. onStartCommand picks a case
 * from words in the body: temperature alarm or normal, input alarm or normal, or power lost or
 * back. Helpers read characters at fixed positions, the code saves them to the "mysettings"
 * preferences, and sms_body is rewritten into display text. Each case sets k, which chooses the
 * NOTIFY_ID slot, and the notice is insistent when b_agres_notif is on. The service stops itself
 * after each message.
 */
package ru.gardevik.gardevik_v1;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.IBinder;

public class Service_not_shut_and_sms extends Service {
    /**
     * k indexes NOTIFY_ID and is set by each case before a notification is posted; slots 0-3 are
     * temperature, 4-8 input alarm, 9-13 input normal, 14-15 power.
     */
    int NOTIFY_ID[] = {101, 102, 103, 104, 201, 202, 203, 204, 205, 206, 207, 208, 209, 210, 301, 302}, k;
    String sms_body, nazv_t1, nazv_t2, norma, vn;
    private SharedPreferences mSettings;
    public static final String APP_PREF = "mysettings";
    String[] in_values_bool = {"in1_b", "in2_b", "in3_b", "in4_b", "in5_b"}, in_values = {"in1_zn_n", "in1_zn_av", "in2_zn_n", "in2_zn_av", "in3_zn_n", "in3_zn_av", "in4_zn_n", "in4_zn_av", "in5_zn_n", "in5_zn_av"};
    String[] text_values = {"t_t1", "t_t2", "t_in1", "t_in2", "t_in3", "t_in4", "t_in5", "t_rel1", "t_rel2", "t_rel3", "t_rel4", "sw_ohr_main"};


    public IBinder onBind(Intent intent) {return null;}

    /**
     * f is 0 for alarm and 1 for normal; sensor 1 gives k=f and sensor 2 gives k=f+2. norma must
     * be set first, as it goes into the text. Bodies under 12 characters or with another selector
     * leave sms_body and k unchanged.
     */
    public void obrabotka_temp (int f){// обработка сообщения о приходе температуры
        if (sms_body.length() < 12) return;
        // Index 7 selects the sensor and indices 9 to 11 hold the reading: with '2' at 7 and "-05"
        // at 9..11, s_t2 is "-05" and the text becomes the sensor 2 name, norma, -05 and °С.
        char t=sms_body.charAt(7);
        String s_t1,s_t2;
            if (t=='1'||t=='=') {k=f;
                char[] t1 = new char[3];// выделение показаний о температуре из сообщения
                sms_body.getChars(9, 12, t1, 0);
                s_t1 = new String(t1);
                SharedPreferences.Editor ed = mSettings.edit();// запись в память
                ed.putString("s_t1", s_t1);
                ed.apply();
                nazv_t1 = mSettings.getString("t_t1", "Температура 1");// считывание заданного имени датчика 1
                sms_body = nazv_t1 + norma + s_t1 + " °С";}// формирование текста для уведомления
                else if (t=='2') {k=f+2;
                char[] t2 = new char[3];
                sms_body.getChars(9, 12, t2, 0);
                s_t2 = new String(t2);
                SharedPreferences.Editor ed = mSettings.edit();
                ed.putString("s_t2", s_t2);
                ed.apply();
                nazv_t2 = mSettings.getString("t_t2", "Температура 2");
                sms_body = nazv_t2 + norma + s_t2 + " °С";}
    }

    /**
     * Saves the four characters at 15 to 18 as V_rele and those at 20 to 23 as B_rele; it leaves
     * sms_body alone, and a body under 24 characters saves nothing.
     */
    public void obrabotka_u (){ if (sms_body.length() < 24) return;
        char[] u = new char[4];
        char[] b = new char[4];
        sms_body.getChars(15, 19, u, 0);
        sms_body.getChars(20, 24, b, 0);
        String s_u= new String(u);
        String s_b= new String(b);
        SharedPreferences.Editor ed = mSettings.edit();// запись в память
        ed.putString("V_rele", s_u);
        ed.putString("B_rele", s_b);
        ed.apply();}

    /**
     * '1'..'5' map to 0..4, e.g. '3' gives 2; '0', '6', a non-digit or a too-short body give -1.
     */
    private int nomer_vhoda(int pos) {// номер входа из сообщения (0..4) или -1
        if (sms_body.length() <= pos) return -1;
        int i = Character.digit(sms_body.charAt(pos), 10) - 1;
        return (i >= 0 && i < in_values_bool.length) ? i : -1;
    }


    /**
     * k must be set before this call; reusing NOTIFY_ID[k] makes a new notice replace the previous
     * one of the same case.
     */
    private void showNotification(String text) {// менеджер уведомлений для обычного режима
        Intent resultIntent = new Intent(this, MainActivity.class);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder builder = new Notification.Builder(this)// параметры отображаемого уведомления
                .setLights(1,500, 500)
                .setAutoCancel(true)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("ВНИМАНИЕ")
                .setContentText(text)
                .setContentIntent(resultPendingIntent);

        Notification notification = builder.build();
        notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        NotificationManager notificationManager = (NotificationManager) getSystemService(
                NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFY_ID[k], notification);
    }
    /**
     * FLAG_INSISTENT repeats the sound until the notice is opened or cleared; the sound is set
     * directly because defaults here only add vibration.
     */
    private void showNotification_1(String text) {// менеджер уведомлений для режима b_agres_notif, уведомление повторяется до просмотра
        Intent resultIntent = new Intent(this, MainActivity.class);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder builder = new Notification.Builder(this)// параметры отображаемого уведомления
                .setLights(1,500, 500)
                .setAutoCancel(true)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("ВНИМАНИЕ")
                .setContentText(text)
                .setContentIntent(resultPendingIntent);

        Notification notification = builder.build();
        notification.defaults = Notification.DEFAULT_VIBRATE;
        notification.flags |= Notification.FLAG_INSISTENT;
        notification.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationManager notificationManager = (NotificationManager) getSystemService( NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFY_ID[k], notification);
    }



    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mSettings = getSharedPreferences(APP_PREF, Context.MODE_PRIVATE);
        // A restart after the process was killed brings no intent and so no message.
        if (intent == null) { stopSelf(); return START_STICKY; }
        sms_body = intent.getExtras().getString("sms_body");
       Boolean b_agres_notif = mSettings.getBoolean("b_agres_notif", false);

        // ALERT is tested before NORMA, and only bodies with neither reach the input and power
        // cases.
        if (!sms_body.contains("ALERT") && !sms_body.contains("Alert"))
            {
            if (!sms_body.contains("NORMA") && !sms_body.contains("Norma")) {
                 // The input digit is at index 10; a bad digit stops the service with no
                 // notification.
                 if (sms_body.contains("TREVOGA")) {
                    int i = nomer_vhoda(10);
                    if (i < 0) { stopSelf(); return START_STICKY; }
                    String s_i= String.valueOf(sms_body.charAt(10));
                    k=i+4;
                    SharedPreferences.Editor ed = mSettings.edit();
                    ed.putBoolean(in_values_bool[i], false);
                    ed.apply();
                    // text_values is offset by 2 past the two sensor names; in_values holds a
                    // normal/alarm pair per input, so i=2 reads in_values[5], in3_zn_av, for alarm
                    // and in_values[4] for normal.
                    String text_in = mSettings.getString(text_values[i+2], "Вход " + s_i);
                    String value_in = mSettings.getString(in_values[(i * 2) + 1], "Авария");
                    sms_body = "Состояние " + text_in + " " + value_in;}
                 else if (sms_body.contains("V NORME")) {
                     int i = nomer_vhoda(10);
                     if (i < 0) { stopSelf(); return START_STICKY; }
                     String s_i= String.valueOf(sms_body.charAt(10));
                     k=i+9;
                     SharedPreferences.Editor ed = mSettings.edit();
                     ed.putBoolean(in_values_bool[i], true);
                     ed.apply();
                     String text_in = mSettings.getString(text_values[i+2], "Вход " + s_i);
                     String value_in = mSettings.getString(in_values[(i * 2)], "Норма");
                     sms_body = "Состояние " + text_in + " " + value_in;}
                 else if (sms_body.startsWith("IN")){
                 // "!!" or "OF" is tested before "OK" or "ON", so a body holding both counts as
                 // alarm; a body with none keeps its raw text and the k left by an earlier message
                 // on this service object, 0 if none.
                 if (sms_body.contains("!!") || sms_body.contains("OF")){
                     int i = nomer_vhoda(2);
                     if (i < 0) { stopSelf(); return START_STICKY; }
                     String s_i= String.valueOf(sms_body.charAt(2));
                     k=i+4;
                     SharedPreferences.Editor ed = mSettings.edit();
                     ed.putBoolean(in_values_bool[i], false);
                     ed.apply();
                     String text_in = mSettings.getString(text_values[i+2], "Вход " + s_i);
                     String value_in = mSettings.getString(in_values[(i * 2) + 1], "Авария");
                     sms_body = "Состояние " + text_in + " " + value_in;}
                     else  if (sms_body.contains("OK") || sms_body.contains("ON")){
                     int i = nomer_vhoda(2);
                     if (i < 0) { stopSelf(); return START_STICKY; }
                     String s_i= String.valueOf(sms_body.charAt(2));
                     k=i+9;
                     SharedPreferences.Editor ed = mSettings.edit();
                     ed.putBoolean(in_values_bool[i], true);
                     ed.apply();
                     String text_in = mSettings.getString(text_values[i+2], "Вход " + s_i);
                     String value_in = mSettings.getString(in_values[(i * 2)], "Норма");
                     sms_body = "Состояние " + text_in + " " + value_in;
                 }}else if (sms_body.contains("NET PITANIYA") || sms_body.contains("Net Pitaniya")){
                     obrabotka_u();
                     k=14;
                     sms_body = "Пропало напряжение питания";
                 }else  if (sms_body.contains("EST PITANIE") || sms_body.contains("Est Pitanie")){
                     obrabotka_u();
                     k=15;
                     sms_body = "Появилось напряжение питания";}
            } else { norma = "  в норме ";
                obrabotka_temp(1);}
        } else {norma = " НЕ в норме ";
            obrabotka_temp(0);}



            // Every message that gets here is posted, including one no branch rewrote, which shows
            // its raw body.
            if (b_agres_notif) { showNotification_1(sms_body);}
            else {showNotification(sms_body);}
            stopSelf();

        return START_STICKY;
    }
}
