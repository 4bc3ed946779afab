/*
 * Robolectric tests of the splash and of TcpClient's retries. Two tests drive MainActivity until
 * it starts TextActivity, once with StubServer running and once with neither network nor server.
 * Two bind the server's port with a bare ServerSocket, to check that a connection closed without a
 * reply, or answered with a foreign class, ends in four tries and one onClosed. One feeds
 * loadAneks a hand-made reply directly.
 */
package ru.cylarix.sa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import io.netty.buffer.ByteBufUtil;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.serialization.ObjectEncoder;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import app.connection.PacketListener;
import app.connection.TcpClient;

import stub.StubServer;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

/** J1 and J2: the splash, with the server and without it. */
public class StartTest extends AppTest {

    /**
     * With StubServer at the client's own version the splash gets its texts at once, and the VPN
     * notice must be the latest toast.
     */
    @Test
    public void splashFetchesTextsAndOpensTheList() throws Exception {
        startServer();
        ActivityController<MainActivity> controller = open(MainActivity.class, null).create();
        ConnectivityManager cm = (ConnectivityManager) controller.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is made to report a VPN transport, which the splash must notice and
        // announce.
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
        // newest reads the data file from its end while StubServer sorts ids downward, so these
        // checks hold only while ids rise down the file.
        assertEquals(newest(0), shown.get(0));
        assertEquals(newest(1), shown.get(1));
        // One page of StubServer's reply, StubServer.PAGE, which is 10.
        assertEquals(10, text.aneks.size());
    }

    /**
     * No server is started here, so every connection to the port fails.
     */
    @Test
    public void noNetworkNoServerFourTriesThenAnEmptyList() throws Exception {
        ActivityController<MainActivity> controller = open(MainActivity.class, null).create();
        ConnectivityManager cm = (ConnectivityManager) controller.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info the splash can't tell the network state and shows the
        // unknown-status toast first.
        shadowOf(cm).setActiveNetworkInfo(null);
        controller.start().postCreate(null).resume().visible();
        long start = System.currentTimeMillis();
        Intent next = splash(controller);
        // The test expects the four tries to take at least 6 s of real time; a shorter retry
        // spacing would fail it.
        assertTrue(System.currentTimeMillis() - start >= 6000);
        assertEquals(4, controller.get().pendingTask.attempts);
        assertTrue(ShadowToast.showedToast(controller.get().getString(R.string.unknown_network_status)));
        // After the unknown-status toast, the connection-failure text must be the latest toast.
        assertEquals("Не удалось подключиться к серверу, попробуйте позже", ShadowToast.getTextOfLatestToast());
        assertEquals(TextActivity.class.getName(), next.getComponent().getClassName());

        TextActivity text = openText(next);
        // The splash passes no texts, so the list opens empty and shows its nothing-new message.
        assertEquals(0, text.aneks.size());
        assertEquals("Пока нет новых анекдотов, попробуйте позже", ShadowToast.getTextOfLatestToast());
    }

    /** A listener for a request that gets no packet: it counts the closes. */
    static PacketListener noPacket(AtomicInteger closed) {
        // Throws if any packet arrives and counts each onClosed, the count the tests wait on.
        return new PacketListener() {
            @Override
            public void onPacket(PacketData packet) {
                throw new AssertionError("no packet was sent");
            }

            @Override
            public void onClosed() {
                closed.incrementAndGet();
            }
        };
    }

    /** A server that closes without a reply is tried again, four times in all, then onClosed: for every one of several clients at once. */
    @Test
    public void closeBeforeReplyIsRetriedFourTimes() throws Exception {
        int clients = 8;
        AtomicInteger accepted = new AtomicInteger();
        AtomicInteger closed = new AtomicInteger();
        // This binds StubServer's port with a backlog of 50, so no StubServer may run during the
        // test. Closing the socket at the end makes accept throw, which ends the acceptor thread.
        try (ServerSocket socket = new ServerSocket(StubServer.PORT, 50)) {
            Thread acceptor = new Thread(() -> {
                try {
                    while (true) {
                        // Each connection is accepted and closed at once, without reading the
                        // request or writing anything.
                        try (Socket s = socket.accept()) {
                            accepted.incrementAndGet();
                        }
                    }
                } catch (Exception end) {
                    // the socket closed
                }
            });
            acceptor.start();
            for (int i = 0; i < clients; i++) {
                // The constructor alone starts the request; nothing else is called on the client.
                new TcpClient(new PacketData(33, 63, 0), noPacket(closed));
            }
            until(() -> closed.get() == clients);
        }
        // 8 clients times 4 tries gives 32 accepted connections.
        assertEquals(4 * clients, accepted.get());
    }

    /** Not a class that a reply is made of: it notes when it is read back from the wire. */
    static class NotAReply implements Serializable {
        /**
         * Volatile, since the flag would be set on a network thread and read on the test thread.
         */
        static volatile boolean read;

        /**
         * Runs only if an instance is actually deserialized, so read stays false unless the client
         * reads the object in.
         */
        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject();
            read = true;
        }
    }

    /** A server that replies with an object of another class: the client never reads it in, and gives up after its tries. */
    @Test
    public void aReplyOfAnotherClassIsNotReadIn() throws Exception {
        // The EmbeddedChannel turns the object into the exact bytes an ObjectEncoder writes on the
        // wire, the same encoder StubServer replies with.
        EmbeddedChannel encoder = new EmbeddedChannel(new ObjectEncoder());
        encoder.writeOutbound(new NotAReply());
        byte[] reply = ByteBufUtil.getBytes(encoder.readOutbound());
        AtomicInteger closed = new AtomicInteger();
        try (ServerSocket socket = new ServerSocket(StubServer.PORT, 50)) {
            new Thread(() -> {
                try {
                    while (true) {
                        try (Socket s = socket.accept()) {
                            // Writes the foreign reply, then blocks until the client closes its
                            // end.
                            s.getOutputStream().write(reply);
                            s.getInputStream().read();
                        }
                    }
                } catch (Exception end) {
                    // the socket closed
                }
            }).start();
            new TcpClient(new PacketData(33, 63, 0), noPacket(closed));
            until(() -> closed.get() == 1);
        }
        assertFalse(NotAReply.read);
    }

    @Test
    public void loadAneksSkipsBadIdsAndSavesLastAndFirst() throws Exception {
        TextActivity text = openText(new Intent());
        // The ids list has six entries and the texts list five. The test expects " 12 " trimmed
        // and kept, "x", "0" and null dropped, and "9" kept, while "8" has no text, leaving two
        // rows.
        int added = text.loadAneks(new PacketData(65, Arrays.asList(" 12 ", "x", "0", null, "9", "8"),
                Arrays.asList("twelve", "bad", "zero", "none", "nine")), true);
        assertEquals(2, added);
        assertEquals("twelve", ((android.util.Pair) text.aneks.get(0)).second);
        assertEquals("nine", ((android.util.Pair) text.aneks.get(1)).second);
        List<String> settings = util.Utils.readSettings(text);
        // The test expects LastAnek to be the last id, "8", though no row was made for it, and
        // FirstAnek the first id, "12", trimmed.
        assertEquals("8", settings.get(1));
        assertEquals("12", settings.get(2));
    }
}
