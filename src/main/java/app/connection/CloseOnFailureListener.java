/*
 * Watches a channel write future and does nothing on success; on failure it records the cause on
 * the ResponseHandler and closes the channel through the stored context.
 */
package app.connection;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundInvoker;

public final class CloseOnFailureListener implements ChannelFutureListener {

    public final ResponseHandler handler;
    public final ChannelHandlerContext context;

    public CloseOnFailureListener(ResponseHandler handler, ChannelHandlerContext context) {
        this.handler = handler;
        this.context = context;
    }

    @Override
    public final void operationComplete(ChannelFuture future) {
        
        final ChannelFuture f = future;
        final ChannelOutboundInvoker ctx = context;
        
        final ResponseHandler handler = this.handler;

        if (!f.isSuccess()) {
            // Both fields must be set before close(), because channelInactive reads them to pass
            // the real cause to scheduleReconnect instead of a generic error.
            handler.closing = true;
            handler.failure = f.cause();
            ctx.close();
      }
    }
}
