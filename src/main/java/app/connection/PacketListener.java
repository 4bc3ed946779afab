/*
 * Receives a packet from the connection, or a notice that the connection closed.
 */
package app.connection;

import ru.cylarix.sa.PacketData;

public interface PacketListener {
    void onPacket(PacketData packet);
    void onClosed();
}
