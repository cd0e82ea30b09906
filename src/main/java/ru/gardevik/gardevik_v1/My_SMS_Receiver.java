package ru.gardevik.gardevik_v1;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.widget.Toast;

/**
 * Handles incoming SMS. Only messages from the GSM module number saved in settings are processed;
 * each reply type is saved to its own preference key or passed to the notification service.
 */
public class My_SMS_Receiver extends BroadcastReceiver {

    private SharedPreferences mSettings;
    public static final String APP_PREF = "mysettings";
    private static final String ACTION = "android.provider.Telephony.SMS_RECEIVED";
    String SMS_from_rele, number, body, phone;
    SmsMessage message;
    Long date_time_sms;
    private Bundle bundle;

    @Override
    public void onReceive(Context context, Intent intent) {

        /* SMS с последовательностями Alert, TREVOGA и сообщения о питании перенаправляются в сервис Service_not_shut_and_sms для показа уведомления
         * с текстом СМС*/
        mSettings = context.getSharedPreferences(APP_PREF, Context.MODE_PRIVATE);
        // The default "+7" matches only a sender whose address is exactly "+7", so nothing is
        // processed until a number is set.
        phone = mSettings.getString("phone_rele", "+7"); // получение заданного в настройках номера GSM модуля
        // Проверяем получаемое СМС событие
        if (intent != null && intent.getAction() != null &&
                ACTION.compareToIgnoreCase(intent.getAction()) == 0) {

            // Выбираем все полученные PDU пакеты, с разделением
            bundle = intent.getExtras();
            Object[] pdus = (Object[]) intent.getExtras().get("pdus");

            String format = bundle.getString("format");

            // Для получения данных сообщения проходим по всем элементам в pdus и создаем на их основе объекты sms
            SMS_from_rele = "";
            for (int i = 0; i < pdus.length; i++) {
                byte[] pdu = (byte[]) pdus[i];
                // Если Android версии 6.0 и выше извлекаем данные sms используя дополнительный параметр формата - format

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // From Android 6.0 the PDU is parsed with the format ("3gpp" or "3gpp2") taken
                    // from the broadcast.
                    message = SmsMessage.createFromPdu(pdu, format);
                } else {
                    message = SmsMessage.createFromPdu(pdu);
                }
                // The parts of a multipart message come in order and are joined into one text.
                SMS_from_rele += message.getDisplayMessageBody();
            }
                // The last PDU in the array sets the sender and time.
                number = message.getOriginatingAddress();
                date_time_sms = message.getTimestampMillis();
        }

         // An exact string match, so the number in settings must be in the same form as the sender
         // address, for example with the +7 prefix.
         if (phone.equals(number)){ // проверка совпадает ли номер записанный в настройках с номером, от которого пришла СМС и что содержит СМС


        // The order of these checks matters: each text goes to the first branch it matches, so a
        // new reply type must be placed before any broader check it would also match.
        if (SMS_from_rele.contains("Num") || SMS_from_rele.contains("Del") || SMS_from_rele.startsWith("+7") || SMS_from_rele.equals("No num")) {
            SharedPreferences.Editor ed = mSettings.edit();
            ed.putString("SMS_from_rele_Num", SMS_from_rele);
            ed.putLong("date_time_sms_Num", date_time_sms);
            ed.apply();
        } else if(SMS_from_rele.equals("OK")||(SMS_from_rele.length()==10&&!SMS_from_rele.contains("Tlim"))|| SMS_from_rele.matches("[0-9]+")||SMS_from_rele.equals("no")){
            // Ten characters answer "Cfg?"; a limits reply such as "Tlim1=5 25" can be ten long too.
            SharedPreferences.Editor ed = mSettings.edit();
            ed.putString("SMS_from_rele_sost_in", SMS_from_rele);
            ed.putLong("date_time_sms_sost_in", date_time_sms);
            ed.apply();}
        else if (SMS_from_rele.contains("Tlim")) {
            SharedPreferences.Editor ed = mSettings.edit();
            ed.putString("SMS_from_rele_Tlim", SMS_from_rele);
            ed.putLong("date_time_sms_Tlim", date_time_sms);
            ed.apply();
        }
        else if (SMS_from_rele.contains("ALERT")||SMS_from_rele.contains("NORMA")||SMS_from_rele.contains("Alert")||SMS_from_rele.contains("Norma")){
            // The alarm, normal and power messages below are not saved here; the service parses
            // them and shows the notification.
            Intent mIntent = new Intent(context, Service_not_shut_and_sms.class); // запускаем сервис, в котором будет обрабатываться поступившая СМС
            mIntent.putExtra("sms_body",SMS_from_rele);
            context.startService(mIntent);}
            else if (SMS_from_rele.contains("TREVOGA")||SMS_from_rele.contains("V NORME")||SMS_from_rele.startsWith("IN")){
                Intent mIntent = new Intent(context, Service_not_shut_and_sms.class); // запускаем сервис, в котором будет обрабатываться поступившая СМС
                mIntent.putExtra("sms_body",SMS_from_rele);
                context.startService(mIntent);}
            else if (SMS_from_rele.contains("NET PITANIYA")||SMS_from_rele.contains("Net Pitaniya")||SMS_from_rele.contains("EST PITANIE")||SMS_from_rele.contains("Est Pitanie")){Intent mIntent = new Intent(context, Service_not_shut_and_sms.class); // запускаем сервис, в котором будет обрабатываться поступившая СМС
                mIntent.putExtra("sms_body",SMS_from_rele);
                context.startService(mIntent);}
        else if (SMS_from_rele.startsWith("REL")) {
            SharedPreferences.Editor ed = mSettings.edit();
            ed.putString("SMS_from_rele_rele", SMS_from_rele);
            ed.putLong("date_time_sms_rele", date_time_sms);
            ed.apply();
        } else if ((SMS_from_rele.equals("Ohr OK") || SMS_from_rele.equals("Ohr ER"))) {
            SharedPreferences.Editor ed = mSettings.edit();
            ed.putString("SMS_from_rele_ohr", SMS_from_rele);
            ed.putLong("date_time_sms_ohr", date_time_sms);
            ed.apply();
        } else if (SMS_from_rele.equals("Err")) {
            Toast toastOut = Toast.makeText(context, "Общая ошибка", Toast.LENGTH_LONG);
            toastOut.show();
        } else if (SMS_from_rele.startsWith("NoKey:")){
            // Takes at most 12 characters after "NoKey:". "NoKey:" alone gives an empty key, and
            // "NoKey:ABC" gives "ABC".
            String s_key = SMS_from_rele.substring(6, Math.min(18, SMS_from_rele.length()));
            Toast toastOut = Toast.makeText(context, "Приложен неизвестный ключ " + s_key, Toast.LENGTH_LONG);
            toastOut.show();
        }else if (SMS_from_rele.equals("OHRANA ON")){ // переключение режима охраны по ключу
            SharedPreferences.Editor ed = mSettings.edit();
            ed.putBoolean("sw_ohr_main", true);
            ed.putBoolean("flag_ohr_bykey", true);
            ed.apply();
        }else if (SMS_from_rele.equals("OHRANA OF")){
            SharedPreferences.Editor ed = mSettings.edit();
            ed.putBoolean("sw_ohr_main", false);
            ed.putBoolean("flag_ohr_bykey", true);
            ed.apply();
        }
        else if (SMS_from_rele.length() < 30) {

            // Short texts that match no known reply are treated as an error. Texts of 30 or more
            // characters are saved as the full status report.
            Toast toastOut = Toast.makeText(context, "Ошибка ответа, напишите разработчику (код ошибки 30)", Toast.LENGTH_LONG);
            toastOut.show();
        } else {
            SharedPreferences.Editor ed = mSettings.edit();
            ed.putString("SMS_from_rele", SMS_from_rele);
            ed.putLong("date_time_sms", date_time_sms);
            ed.apply();
            // flag_sms is written after the text and time, and applied again.
            ed.putBoolean("flag_sms", true);
            ed.apply();

        }



    }
    }

}
