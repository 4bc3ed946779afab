package ru.cylarix.sa;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

/** J1 and J2: the splash, with the server and without it. */
public class StartTest extends AppTest {

    @Test
    public void splashFetchesTextsAndOpensTheList() throws Exception {
        startServer();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        ConnectivityManager cm = (ConnectivityManager) controller.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities vpn = ShadowNetworkCapabilities.newInstance();
        shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), vpn);
        controller.start().postCreate(null).resume().visible();

        Intent next = splash(controller);
        assertEquals(controller.get().getString(R.string.vpn_connection), ShadowToast.getTextOfLatestToast());
        assertEquals(TextActivity.class.getName(), next.getComponent().getClassName());

        TextActivity text = openText(next);
        List<String> shown = shown(text);
        System.out.println("The list after the splash: " + shown);
        List<String> lines = Files.readAllLines(TEXTS);
        assertEquals(lines.get(24).split("\t")[1], shown.get(0));
        assertEquals(lines.get(23).split("\t")[1], shown.get(1));
        assertEquals(10, text.aneks.size());
    }
}
