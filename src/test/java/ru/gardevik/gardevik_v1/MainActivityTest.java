package ru.gardevik.gardevik_v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.gardevik.gardevik_v1.Module.at;
import static ru.gardevik.gardevik_v1.Module.device;
import static ru.gardevik.gardevik_v1.Module.idle;
import static ru.gardevik.gardevik_v1.Module.prefs;
import static ru.gardevik.gardevik_v1.Module.reply;
import static ru.gardevik.gardevik_v1.Module.sent;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.view.menu.MenuBuilder;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** One pass of the one-second poll. */
    private static void tick(MainActivity a) {
        a.mTimerTask.run();
        idle();
    }

    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static MenuBuilder menu(MainActivity a) {
        MenuBuilder menu = new MenuBuilder(a);
        a.onCreateOptionsMenu(menu);
        return menu;
    }

    @Test
    public void firstStartAsksPermissionsAndWelcomeOpensDeviceSettings() {
        Intent launch = Module.app().getPackageManager().getLaunchIntentForPackage(Module.app().getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertEquals("GardeVik", a.getTitle().toString());
        assertTrue(Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions)
                .containsAll(Arrays.asList(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS)));
        assertEquals(View.GONE, a.findViewById(R.id.b_chek_main).getVisibility());
        MenuBuilder menu = menu(a);
        assertFalse(menu.findItem(R.id.menu_settings_dop).isVisible());
        assertFalse(menu.findItem(R.id.menu_settings_scen).isVisible());
        assertFalse(menu.findItem(R.id.menu_settings_call).isVisible());
        assertTrue(menu.findItem(R.id.menu_settings).isVisible());

        a.findViewById(R.id.text_privet).performClick();
        assertEquals(new_device.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void menuHidesWhatTheDeviceLacksAndOpensEachScreen() {
        device(2, 0, 1, false);
        MainActivity a = start();
        MenuBuilder menu = menu(a);
        assertFalse(menu.findItem(R.id.menu_settings_dop).isVisible());
        assertTrue(menu.findItem(R.id.menu_settings_scen).isVisible());
        assertTrue(menu.findItem(R.id.menu_settings_call).isVisible());

        int[] items = {R.id.menu_settings, R.id.menu_settings_dop, R.id.menu_settings_scen, R.id.menu_settings_call, R.id.menu_instr};
        Class<?>[] screens = {new_device.class, settings_dop.class, settings_scen.class, activity_phone_call.class, instr_tp.class};
        for (int i = 0; i < items.length; i++) {
            shadowOf(a).clickMenuItem(items[i]);
            Intent next = shadowOf(a).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
        }
    }

    @Test
    public void statusButtonSendsDataAndOhrStatusIsShown() {
        device(4, 5, 2, true);
        MainActivity a = start();
        a.findViewById(R.id.b_chek_main).performClick();
        assertEquals("Data", sent());

        reply(at(56, 0, "OHR=1", 8, "+25", 12, "-03", 16, "+31", 23, "+-+++", 34, "N", 37, "F", 40, "N", 43, "F",
                47, "12.1", 52, "04.0"));
        tick(a);

        assertEquals("+25", text(a, R.id.tempr1));
        assertEquals("-03", text(a, R.id.tempr2));
        assertEquals("Норма", text(a, R.id.in1));
        assertEquals(Color.GREEN, ((TextView) a.findViewById(R.id.in1)).getCurrentTextColor());
        assertEquals("Авария", text(a, R.id.in2));
        assertEquals(Color.RED, ((TextView) a.findViewById(R.id.in2)).getCurrentTextColor());
        assertTrue(a.rele[0].isChecked());
        assertFalse(a.rele[1].isChecked());
        assertTrue(a.rele[2].isChecked());
        assertTrue(a.t_b_ohr.isChecked());
        assertEquals("Дача  +31°С V:12.1 B:04.0", a.getTitle().toString());
        assertFalse(text(a, R.id.TimerText).isEmpty());
        assertTrue(text(a, R.id.text_temp), text(a, R.id.text_temp).matches("\\([01] сек\\)"));
        assertNull("the guard toggle moved by the status sends nothing", sent());
    }
}
