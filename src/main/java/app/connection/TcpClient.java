/*
 * A Netty TCP client whose constructor starts a thread that configures the bootstrap and makes the
 * first connect(). Connect results come back through ConnectionListener. Failures go to
 * scheduleReconnect(), which retries through ConnectionTask after 2 seconds, up to 4 attempts in
 * all. After that, fail() posts a single closure notice to the main thread, and disconnect()
 * closes the channel and shuts down the event loop group. Atomic and volatile flags shared between
 * threads stop overlapping connects, duplicate queued retries and a second notice.
 */
package app.connection;

import android.os.Handler;
import android.os.Looper;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelOption;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.cylarix.sa.PacketData;

public final class TcpClient implements Runnable {
    public final Bootstrap bootstrap;
    /**
     * Set by the first disconnect(); after that, connect() and scheduleReconnect() do nothing.
     */
    public final AtomicBoolean closed;
    /**
     * Set by connect() before bootstrap.connect. scheduleReconnect() reads it without the lock,
     * hence volatile.
     */
    public volatile boolean connecting;
    /**
     * True while a retry is queued on the group; ConnectionTask clears it before reconnecting.
     */
    public final AtomicBoolean connectInProgress;
    public Channel channel;
    /**
     * Incremented for each connect started; at 4, a further connect or retry ends in fail().
     */
    public int attempts = 0;
    public final AtomicBoolean errorNotified = new AtomicBoolean(false);
    public final AtomicBoolean failed = new AtomicBoolean(false);
    public final NioEventLoopGroup group;
    public final String host = "app-server.example";
    public final Handler mainHandler;
    public final PacketData packet;
    public final int port = 48667;
    public final PacketListener listener;

    public TcpClient(PacketData packetData, PacketListener packetListener) {
        Bootstrap bootstrap = new Bootstrap();
        this.bootstrap = bootstrap;
        this.connecting = false;
        this.connectInProgress = new AtomicBoolean(false);
        this.closed = new AtomicBoolean(false);
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.packet = packetData;
        this.listener = packetListener;
        this.group = new NioEventLoopGroup();
        // Setup and the first connect run on this new thread, so the constructor returns without
        // waiting for the network.
        new Thread(this, "sa-tcp-client").start();
    }

    public final synchronized void connect() {
        if (this.connecting || this.failed.get() || this.closed.get()) {
            return;
        }
        // For example, after four started attempts the fifth call fails instead of connecting.
        if (this.attempts >= 4) {
            fail(new IOException("Connection attempts limit exceeded"));
            return;
        }
        this.attempts++;
        this.connecting = true;
        try {
            // The outcome arrives later through the listener; an exception thrown at once clears
            // connecting and takes the retry path.
            this.bootstrap.connect(this.host, this.port).addListener(new ConnectionListener(this, 1));
        } catch (Exception e) {
            this.connecting = false;
            scheduleReconnect(e);
        }
    }

    public final void fail(Throwable error) {
        if (this.failed.get()) {
            return;
        }
        this.failed.set(true);
        // The compareAndSet lets the main-thread closure notice go out at most once.
        if (this.errorNotified.compareAndSet(false, true)) {
            this.mainHandler.post(new ConnectionTask(this, error));
        }
        // disconnect() does its work only on the first call, guarded by closed.
        disconnect();
    }

    public final void scheduleReconnect(Throwable error) {
        // Nothing is scheduled while a connect is pending, after failure or close, or once the
        // group is stopping.
        if (this.connecting || this.failed.get() || this.closed.get() || this.group.isShuttingDown() || this.group.isShutdown()) {
            return;
        }
        if (this.attempts >= 4) {
            if (error == null) {
                error = new IOException("Connection attempts limit exceeded");
            }
            fail(error);
        } else if (this.connectInProgress.compareAndSet(false, true)) {
            // Retry the connection on the event loop after a short delay
            try {
                this.group.schedule(new ConnectionTask(this), 2, TimeUnit.SECONDS);
            } catch (Exception e) {
                // If the group rejects the task, the flag is cleared so a later error can schedule
                // again.
                this.connectInProgress.set(false);
            }
        }
    }

    public final void disconnect() {
        if (this.closed.compareAndSet(false, true)) {
            Channel channel = this.channel;
            if (channel != null && channel.isOpen()) {
                this.channel.close();
            }
            NioEventLoopGroup eventLoopGroup = this.group;
            // shutdownGracefully is skipped if the group is already stopping or stopped.
            if (eventLoopGroup.isShuttingDown() || eventLoopGroup.isShutdown()) {
                return;
            }
            eventLoopGroup.shutdownGracefully();
        }
    }

    @Override
    public final void run() {
        // Sets a 5000 ms connect timeout, keep-alive and no Nagle delay; PipelineInitializer sets
        // up each new channel.
        this.bootstrap.group(this.group).channel(NioSocketChannel.class).option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 5000).option(ChannelOption.SO_KEEPALIVE, Boolean.TRUE).option(ChannelOption.TCP_NODELAY, Boolean.TRUE).handler(new PipelineInitializer(this));
        connect();
    }
}
