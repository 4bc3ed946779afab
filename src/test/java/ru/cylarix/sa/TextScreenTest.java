/*
 * Robolectric tests of TextActivity's list against StubServer: sharing a row, the theme button and
 * its saved setting, the refresh button, and the paging that scrolling to the end starts. Most
 * tests start from openList, which presses refresh on an empty screen and waits until busy is
 * false. By then the first page of StubServer.PAGE texts is already shown.
 */
package ru.cylarix.sa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.Pair;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import app.connection.ShareClickListener;
import app.connection.TcpClient;
import app.connection.TextViewHolder;
import stub.StubServer;
import util.Utils;

/** J3 to J6: the list screen against the server stand-in. */
public class TextScreenTest extends AppTest {

    @Test
    public void shareSendsThatRowsText() throws Exception {
        startServer();
        TextActivity text = openList();
        // Position 1 is the second-newest text, so a share that took the wrong row would fail the
        // check against newest(1).
        View row = text.recyclerView.findViewHolderForAdapterPosition(1).itemView;
        row.findViewById(R.id.shareButton).performClick();
        Intent share = shadowOf(text).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(newest(1), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareFromAHolderWithNoPositionDoesNothing() throws Exception {
        startServer();
        TextActivity text = openList();
        // A holder created but never bound has no adapter position; sharing from it must start
        // nothing.
        TextViewHolder unbound = (TextViewHolder) text.adapter.onCreateViewHolder(text.recyclerView, 0);
        new ShareClickListener(text.adapter, unbound).onClick(unbound.shareButton);
        assertNull(shadowOf(text).getNextStartedActivity());
    }

    @Test
    public void themeButtonFlipsSavesRecoloursAndSurvivesARestart() throws Exception {
        startServer();
        TextActivity text = openList();
        text.themeButton.performClick();
        // Runs what the click posted before the colours are read.
        idleFor(0);
        assertEquals("BlackTheme", Utils.readSettings(text).get(0));
        // BlackTheme gives background_dark for the root, light_blue for row text and navigation
        // for the row background.
        assertEquals(color(text, R.color.background_dark), ((ColorDrawable) text.rootLayout.getBackground()).getColor());
        TextViewHolder row = (TextViewHolder) text.recyclerView.findViewHolderForAdapterPosition(0);
        assertEquals(color(text, R.color.light_blue), row.title.getCurrentTextColor());
        assertEquals(color(text, R.color.navigation), ((GradientDrawable) row.itemView.getBackground()).getColor().getDefaultColor());

        // A new screen must read the saved theme rather than start white.
        TextActivity again = openText(new Intent());
        assertEquals(color(again, R.color.background_dark), ((ColorDrawable) again.rootLayout.getBackground()).getColor());

        again.themeButton.performClick();
        assertEquals("WhiteTheme", Utils.readSettings(again).get(0));
        assertEquals(color(again, R.color.holoWhite), ((ColorDrawable) again.rootLayout.getBackground()).getColor());
    }

    @Test
    public void themeButtonIsIgnoredWhileBusy() throws Exception {
        startServer();
        TextActivity text = openList();
        // Set by hand, with no request out, so the click is refused on busy alone.
        text.busy = true;
        text.themeButton.performClick();
        assertEquals("WhiteTheme", Utils.readSettings(text).get(0));
    }

    @Test
    public void refreshReplacesTheListWithTheNewestAndScrollsToTheTop() throws Exception {
        startServer();
        TextActivity text = openText(new Intent());
        // An old row and an old LastAnek of 2, to show that refresh drops both.
        text.aneks.add(new Pair<>("3", "old"));
        text.getSharedPreferences("SaData", 0).edit().putString("LastAnek", "2").apply();

        refreshButton(text).performClick();
        // LastAnek is reset to "0" as soon as refresh is pressed, before any reply.
        assertEquals("0", Utils.readSettings(text).get(1));
        assertEquals(View.VISIBLE, text.updateProgress.getVisibility());
        assertFalse(text.themeButton.isEnabled());

        until(() -> !text.busy);
        idleFor(0);
        // Only the new page remains; the seeded row "3" is gone.
        assertEquals(StubServer.PAGE, text.aneks.size());
        assertEquals(newest(0), shown(text).get(0));
        assertEquals(0, ((LinearLayoutManager) text.recyclerView.getLayoutManager()).findFirstVisibleItemPosition());
        // "15" here and "5" after the next page are the last ids of each page in stubs/texts.txt,
        // so changing that file changes them.
        assertEquals("15", Utils.readSettings(text).get(1));
        assertEquals(View.INVISIBLE, text.updateProgress.getVisibility());
        assertTrue(text.themeButton.isEnabled());
    }

    @Test
    public void refreshWithNothingNewSaysSo() throws Exception {
        // An empty data file, so StubServer replies with no texts at all.
        Path empty = Files.createTempFile("texts", ".txt");
        startServer(33, 33, "1.24", empty, APK);
        TextActivity text = openList();
        assertEquals(0, text.aneks.size());
        assertEquals("Пока нет новых анекдотов, попробуйте позже", ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, text.updateProgress.getVisibility());
        assertTrue(text.themeButton.isEnabled());
    }

    @Test
    public void scrollingToTheEndAppendsTheNextOlderPageOnce() throws Exception {
        startServer();
        TextActivity text = openList();
        // Scrolling far past the end gives a positive dy and leaves nothing below, which is what
        // starts a page request.
        text.recyclerView.scrollBy(0, 100_000);
        TcpClient request = text.anekRequest;
        assertTrue(text.busy);
        // A second scroll while busy must not replace the request.
        text.recyclerView.scrollBy(0, 100_000);
        assertSame(request, text.anekRequest);

        until(() -> !text.busy);
        assertEquals(2 * StubServer.PAGE, text.aneks.size());
        assertEquals(newest(0), ((Pair) text.aneks.get(0)).second);
        // The first row of the appended page is the text right after the first page in id order.
        assertEquals(newest(StubServer.PAGE), ((Pair) text.aneks.get(StubServer.PAGE)).second);
        assertEquals("5", Utils.readSettings(text).get(1));
        // Scrolling again brings the appended rows into view; the oldest one loaded, newest(2 *
        // PAGE - 1), must be among them.
        text.recyclerView.scrollBy(0, 100_000);
        idleFor(0);
        List<String> shown = shown(text);
        assertTrue(shown.contains(newest(2 * StubServer.PAGE - 1)));
    }

    static int color(TextActivity activity, int id) {
        return ContextCompat.getColor(activity, id);
    }
}
