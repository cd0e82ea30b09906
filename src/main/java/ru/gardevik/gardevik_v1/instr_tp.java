/*
 * Shows a help screen with a mail link, instruction text with tappable links and a version label,
 * styled from the stored theme choice; the Up button closes it.
 */
package ru.gardevik.gardevik_v1;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.MenuItem;
import android.widget.TextView;

public class instr_tp extends AppCompatActivity {
    TextView text_version, mail, instr;
    private SharedPreferences mSettings;

    public static final String APP_PREF = "mysettings";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mSettings = getSharedPreferences(APP_PREF, Context.MODE_PRIVATE);
        // Same "b_theme" choice that new_device writes; DarkTheme is used until a choice has been
        // stored.
        int theme = mSettings.getBoolean("b_theme", false) ? R.style.AppTheme : R.style.DarkTheme;
        // setTheme runs before super.onCreate and setContentView, so the inflated views take the
        // chosen style.
        setTheme(theme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instr_tp);

        ActionBar actionBar=getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        mail = (TextView)findViewById(R.id.mail);
        mail.setText("info@device-support.example");
        Linkify.addLinks(mail, Linkify.ALL);

        instr = (TextView)findViewById(R.id.instr);
        // The movement method lets links inside the instruction text respond to taps. Linkify.ALL
        // below turns web, mail, phone and map text into those links.
        instr.setMovementMethod(LinkMovementMethod.getInstance());
        instr.setText(R.string.instr);
        Linkify.addLinks(instr, Linkify.ALL);

        text_version = (TextView)findViewById(R.id.text_version);
        text_version.setText(R.string.version);


    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                // Up only finishes this screen, returning to whichever activity started it. Every
                // item, including unknown ones, is reported as handled.
                this.finish();
                break;
        }
        return true;
    }
}
