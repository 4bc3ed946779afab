/*
 * A Runnable with two modes that TcpClient hands to other threads. Mode 0 is the delayed retry
 * scheduled on the event loop group: it closes any open channel, clears the retry flag and calls
 * connect() again. Mode 1 is posted to the main handler on terminal failure and tells the listener
 * the connection is closed.
 */
package app.connection;

import io.netty.channel.Channel;

import java.util.concurrent.atomic.AtomicBoolean;

public final class ConnectionTask implements Runnable {
    public final int mode;
    public final TcpClient client;

    public ConnectionTask(TcpClient tcpClient) {
        this.mode = 0;
        this.client = tcpClient;
    }

    /**
     * The error is not stored, so mode 1 reports only that the connection closed, not why.
     */
    public ConnectionTask(TcpClient tcpClient, Throwable error) {
        this.mode = 1;
        this.client = tcpClient;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                TcpClient tcpClient = this.client;
                AtomicBoolean atomicBoolean = tcpClient.connectInProgress;
                try {
                    Channel channel = tcpClient.channel;
                    if (channel != null && channel.isOpen()) {
                        tcpClient.channel.close();
                    }
                } finally {
                    // cleared before the connect: its channel may close on another event loop
                    // before connect() returns, and a reconnect is skipped while this is set
                    atomicBoolean.set(false);
                }
                // connect() still returns early if a connect is pending, the client has failed or
                // closed, or the attempt limit is reached.
                tcpClient.connect();
                return;
            default:
                this.client.listener.onClosed();
                return;
        }
    }
}
