/*
 * Netty inbound handler for one request–response exchange. When the channel becomes active it
 * writes the packet, and the first PacketData it reads is posted to the listener on the main
 * thread. The channel is then closed, and the client is disconnected once the close completes.
 * closing and failure are shared with CloseOnFailureListener and exceptionCaught, which set them
 * before closing, so channelInactive can hand the real cause to scheduleReconnect. A close with no
 * recorded failure is reported as closed before a response.
 */
package app.connection;

import android.os.Handler;
import android.os.Looper;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.io.IOException;

import ru.cylarix.sa.PacketData;

public final class ResponseHandler extends ChannelInboundHandlerAdapter {

    public volatile boolean closing = false;
    public volatile Throwable failure;
    public final TcpClient connection;
    public final PacketData packet;
    public final PacketListener listener;

    public ResponseHandler(PacketData packet, PacketListener listener, TcpClient client) {
        this.packet = packet;
        this.listener = listener;
        this.connection = client;
    }

    @Override
    public final void channelActive(ChannelHandlerContext ctx) {
        // The connect is done: cleared here too, since a close can reach channelInactive before
        // ConnectionListener runs, and a reconnect is skipped while connecting is set.
        connection.connecting = false;
        ChannelFuture syncFuture = ctx.writeAndFlush(packet);
        syncFuture.addListener(new CloseOnFailureListener(this, ctx));
    }

    @Override
    public final void channelInactive(ChannelHandlerContext ctx) {

        // failed is set once a response is read, so the close that follows a good answer triggers
        // no reconnect. closed suppresses the reconnect as well.
        if (connection.failed.get() || connection.closed.get()) {
            return;
        } else if (closing) {
            connection.scheduleReconnect(failure);
            // The flag is reset after use, so a later close without a new failure takes the
            // generic path.
            closing = false;
        } else {
            connection.scheduleReconnect(new IOException("Connection closed before server response"));
        }
    }

    @Override
    public final void channelRead(ChannelHandlerContext ctx, Object o) {

        if (!(o instanceof PacketData)) {
            this.connection.fail(new IOException("Unexpected server response type"));
            return;
        } else {
            
            PacketData data = (PacketData) o;
            Handler mainLooperHandler = new Handler(Looper.getMainLooper());
            mainLooperHandler.post(() -> listener.onPacket(data)); 
            this.connection.failed.set(true);
            ChannelFuture disconnectFuture = ctx.close();
            disconnectFuture.addListener(new ConnectionListener(this, 0));
        }
    }
  
    @Override
    public final void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        this.closing = true;
        this.failure = cause;
        ctx.close();
    }
}
