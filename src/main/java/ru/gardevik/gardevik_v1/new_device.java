/*
 * Edits and stores a device's settings in the "mysettings" preferences: a name, a phone number,
 * three spinner choices, the sw_security switch, the agres_notif checkbox and a theme switch.
 * onCreate applies the stored theme and builds the layout, then calls settings_processing, which
 * finds the views, fills them from preferences and wires their listeners. The save button writes
 * every field except the theme in one batch, and only after the phone passes a format check. The
 * theme switch writes its own flag at once and restarts the screen. Up and Back both go to
 * MainActivity.
 */
package ru.gardevik.gardevik_v1;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

public class new_device extends AppCompatActivity {


    int t_avto;
    String s_time_sinhr;
    Spinner sp_in, sp_rel, sp_tempr;
    EditText edit_name, edit_phone, zapros_timer, input_text;
    Button b_phones_numbers, b_t_lim,  b_save_settings, b_t_lim_ok;
    Button[] b_save_phone, b_del_phone, b_chek_phone;
    Boolean b_theme;
    TextView text_tempr_lim2;
    CheckBox agres_notif;

    Switch  sw_security, sw_avto_zapr, sw_theme;
    TextView text_chastota_zap,  Text_settings_saved, text_num_save;

    String phone, name;
    String[] st_lim, text_num;
    CheckBox[] checkBox_lim;
    TextView[] text_phone_numbers;

    TextView[] textview_lim;
    TextView textViewlim1,textViewlim2;
    EditText[] edittextlim;
    Boolean b_avto_zap,b_ohr_en, b_agres_notif;
    Boolean[] b_chek;
    int i,i_in,i_tempr,i_rel,theme;
    String [] s_phone_number;



    final Context context = this;
    int not_click= Color.parseColor("#f5f5f5");
    int click= Color.parseColor("#a9a9a9");

    private SharedPreferences mSettings;
    String [] values={"name","phone_rele","phone_1","phone_2","phone_3","phone_4","phone_5",
            "t1_text_lim","t2_Text_lim","num_t","num_in","num_rele","sw_avto_zap","sw_ohr_en","sw_ohr","time_sinhr","ch_t1","ch_t2"
            ,"t1_lim_low","t1_lim_hi","t2_lim_low","t3_lim_hi","sp_rel","sp_in","sp_tempr"};
    String [] values_t_lim={"tlim1low","tlim1hi","tlim2low","tlim2hi"};
    String [] values_chek={"t1chek","t2chek"};

    String [] st_sp_rele={"Не используется","1","2","3","4"};
    String [] st_sp_in={"Не используется","1","2","3","4","5"};
    String [] st_sp_tempr={"Не используется","1","2"};
    String [] phone_values={"adminphone", "phone2", "phone3", "phone4","phone5"};

    /**
     * Must match the preference file name used by instr_tp, which reads b_theme from the same file.
     */
    public static final String APP_PREF = "mysettings";
    String sms_tlim = "";
    /**
     * Starts a fresh copy of this activity with no transition and finishes the current one, so
     * onCreate runs again and picks up the theme just stored, because the theme is only applied
     * there.
     */
    public void reload() {
        Intent intent = new Intent(new_device.this, new_device.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        finish();
    }
    /**
     * Shared by the two buttons that open other screens; the clicked view's id picks phone_numbers
     * or tempr_lim, and any other id does nothing.
     */
    public View.OnClickListener clickBut = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent_phone_numbers = new Intent(new_device.this, phone_numbers.class);
            Intent tempr_lim1 = new Intent(new_device.this, tempr_lim.class);
            switch (v.getId()) {
                case R.id.b_phones_numbers:
                    startActivity(intent_phone_numbers);
                    break;
                case R.id.b_t_lim:
                    startActivity(tempr_lim1);
                    break;
            }
        }
    };

    /**
     * Must run after setContentView, since every findViewById here reads the inflated layout. Each
     * stored value has a first-launch default (empty name, "+7" phone, spinner position 0,
     * switches off) before the listeners are attached and the two navigation buttons get their
     * initial enabled state.
     */
    protected void settings_processing () {

        Text_settings_saved = (TextView) findViewById(R.id.Text_settings_saved);
        edit_name = (EditText) findViewById(R.id.edit_device_name);
        edit_phone = (EditText) findViewById(R.id.edit_device_phone);
        sp_rel = (Spinner) findViewById(R.id.rele_number);
        sp_in = (Spinner) findViewById(R.id.sp_in_number);
        sp_tempr = (Spinner) findViewById(R.id.tempr_number);
        sw_security = (Switch) findViewById(R.id.sw_security);
        sw_theme = (Switch) findViewById(R.id.switch_tema);
        b_phones_numbers = (Button) findViewById(R.id.b_phones_numbers);
        b_t_lim = (Button) findViewById(R.id.b_t_lim);
        b_save_settings = (Button) findViewById(R.id.b_save_settings);
        agres_notif = (CheckBox) findViewById(R.id.checkBox_agres);

        mSettings = getSharedPreferences(APP_PREF, Context.MODE_PRIVATE);
        edit_name.setText(mSettings.getString("name", ""));
        edit_phone.setText(mSettings.getString("phone_rele", "+7"));
        i_rel = mSettings.getInt("sp_rel", 0);
        i_in = mSettings.getInt("sp_in", 0);
        i_tempr = mSettings.getInt("sp_tempr", 0);
        b_ohr_en = mSettings.getBoolean("sw_ohr_en", false);
        sw_security.setChecked(b_ohr_en);
        b_agres_notif = mSettings.getBoolean("b_agres_notif", false);
        agres_notif.setChecked(b_agres_notif);
        b_theme = mSettings.getBoolean("b_theme", false);
        sw_theme.setChecked(b_theme);
        // The switch label is replaced only when the light theme is on; otherwise the layout's own
        // text stays.
        if (b_theme == true){
            sw_theme.setText("Светлая тема");
        }

        sw_theme.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // b_theme true always pairs with AppTheme, and false with DarkTheme. Every screen
                // picks its style from b_theme, since a stored style number may name another
                // style after an update.
                if(isChecked) {
                    SharedPreferences.Editor ed = mSettings.edit();
                    ed.putBoolean("b_theme",true);
                    ed.apply();
                    reload();
                }else{
                    SharedPreferences.Editor ed = mSettings.edit();
                    ed.putBoolean("b_theme",false);
                    ed.apply();
                    reload();
                }

            }});

        // A stored sp_tempr other than 0, the first and non-numeric entry, shows the
        // temperature-limit button; with 0 the layout's own visibility is kept until the spinner
        // listener below runs.
        if (i_tempr != 0) b_t_lim.setVisibility(View.VISIBLE);
        phone = mSettings.getString("phone_rele", "+7");
        // Stored spinner values are positions in these arrays (5, 6 and 3 entries), written by the
        // save handler from these same spinners, so they are passed straight to setSelection.
        ArrayAdapter<String> adapter1 = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, st_sp_rele);
        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_rel.setAdapter(adapter1);
        sp_rel.setSelection(i_rel);

        ArrayAdapter<String> adapter2 = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, st_sp_in);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_in.setAdapter(adapter2);
        sp_in.setSelection(i_in);

        ArrayAdapter<String> adapter3 = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, st_sp_tempr);
        adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_tempr.setAdapter(adapter3);
        sp_tempr.setSelection(i_tempr);

        // Tracks the selection on screen, before anything is saved: position 0 hides the limits
        // button, and INVISIBLE keeps its space in the layout, while any other position shows it.
        sp_tempr.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position != 0) b_t_lim.setVisibility(View.VISIBLE);
                else b_t_lim.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // Reads every edited control first, then validates the phone. When validation fails
        // nothing is written, but the controls keep their unsaved values.
        View.OnClickListener save_settings = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                name = edit_name.getText().toString();
                phone = edit_phone.getText().toString();
                i_rel = sp_rel.getSelectedItemPosition();
                i_in =sp_in.getSelectedItemPosition();
                i_tempr = sp_tempr.getSelectedItemPosition();
                b_ohr_en = sw_security.isChecked();
                b_agres_notif = agres_notif.isChecked();

                // A valid phone is exactly 12 characters beginning with "+7". For example,
                // "+71234567891" is "+7" plus ten digits and passes. "+7123" fails on length (5),
                // and "81234567891" fails on both tests.
                if (phone.length()!= 12 || !phone.startsWith("+7")){
                    // Failure disables both navigation buttons even if a valid phone was saved
                    // earlier, and they stay disabled until a later save succeeds.
                    b_phones_numbers.setEnabled(false);
                    b_t_lim.setEnabled(false);
                    Text_settings_saved.setTextColor(Color.RED );
                    Text_settings_saved.setText("Не правильно указан телефон, укажите в формате +71234567891");
                    return;
                }else{
                    SharedPreferences.Editor ed = mSettings.edit();
                    ed.putString("name", name);
                    ed.putString("phone_rele", phone);
                    ed.putInt("sp_rel", i_rel);
                    ed.putInt("sp_in", i_in);
                    ed.putInt("sp_tempr", i_tempr);
                    ed.putBoolean("sw_ohr_en", b_ohr_en);
                    ed.putBoolean("b_agres_notif", b_agres_notif);
                    // apply commits the batch in the background. The buttons are enabled right
                    // away because the phone just passed the check.
                    ed.apply();
                    b_phones_numbers.setEnabled(true);
                    b_t_lim.setEnabled(true);
                    Text_settings_saved.setText("Настройки сохранены");
                }
            }};
        b_save_settings.setOnClickListener(save_settings);
        b_phones_numbers.setOnClickListener(clickBut);
        b_t_lim.setOnClickListener(clickBut);

        // The initial state depends on the stored phone read above, not on the text field. The
        // default "+7" means no phone has been saved yet, so both buttons start disabled.
        if (phone.equals("+7")) {
            b_phones_numbers.setEnabled(false);
            b_t_lim.setEnabled(false);
        } else {
            b_phones_numbers.setEnabled(true);
            b_t_lim.setEnabled(true);
        }
        return;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        mSettings = getSharedPreferences(APP_PREF, Context.MODE_PRIVATE);
        // The theme must be set before super.onCreate and setContentView so the layout inflates
        // with it; settings_processing must follow setContentView.
        theme = mSettings.getBoolean("b_theme", false) ? R.style.AppTheme : R.style.DarkTheme;
        setTheme(theme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_device);

        ActionBar actionBar=getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        setTitle("Настройки");

        settings_processing();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Hides four settings entries and group1 of the shared menu; items left visible, including
        // the menu_instr entry handled below, keep their declared state.
        getMenuInflater().inflate(R.menu.my_menu, menu);
        MenuItem item = menu.findItem(R.id.menu_settings);
        item.setVisible(false);
        MenuItem item11 = menu.findItem(R.id.menu_settings_dop);
        item11.setVisible(false);
        MenuItem item21 = menu.findItem(R.id.menu_settings_scen);
        item21.setVisible(false);
        MenuItem item31 = menu.findItem(R.id.menu_settings_call);
        item31.setVisible(false);
        menu.setGroupVisible(R.id.group1, false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up starts MainActivity and finishes this screen, the same as onBackPressed, while
        // menu_instr opens the help screen on top. Every item is reported as handled, so the
        // superclass never receives it.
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

    @Override
    public void onBackPressed() {
        // Back is routed like Up: MainActivity is started and this screen finished, instead of the
        // default return to whichever activity lies below.
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }
}
