/*
 * One listener type serves two Netty futures, chosen by kind. With kind 0 the target is a
 * ResponseHandler, and once its channel close completes the client is disconnected whatever the
 * outcome. Any other kind treats the target as a TcpClient and records a connect result.
 */
package app.connection;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;

public final class ConnectionListener implements ChannelFutureListener {
    public final int kind;
    public final Object target;
    
    public ConnectionListener(Object target, int number) {
        kind = number;
        this.target = target;
    }

    @Override
    public final void operationComplete(ChannelFuture f) {
        
        final ChannelFuture future = f;
        
        // 0 — закрытие канала после ответа сервера, иначе — результат подключения
        switch (kind) {
            case 0:
                ResponseHandler handler = (ResponseHandler) target;
                handler.connection.disconnect();
                return;
            default:
                TcpClient client = (TcpClient) target;
                // connecting is cleared on both paths, so a failed attempt never leaves the client
                // marked as connecting. Only a failure schedules a reconnect.
                if (future.isSuccess()) {
                    client.channel = future.channel();
                    client.connecting = false;
                } else {
                    client.connecting = false;
                    client.scheduleReconnect(future.cause());
                }
        }
    }
}
