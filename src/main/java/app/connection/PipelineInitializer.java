package app.connection;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.serialization.ClassResolvers;
import io.netty.handler.codec.serialization.ObjectDecoder;
import io.netty.handler.codec.serialization.ObjectEncoder;
import io.netty.handler.timeout.ReadTimeoutHandler;

public final class PipelineInitializer extends ChannelInitializer {
    public final TcpClient client;

    public PipelineInitializer(TcpClient tcpClient) {
        this.client = tcpClient;
    }

    @Override
    public final void initChannel(Channel channel) {
        ((SocketChannel) channel).pipeline().addLast(new ReadTimeoutHandler(10), new ObjectEncoder(), new ObjectDecoder(10485760, ClassResolvers.weakCachingResolver(PipelineInitializer.class.getClassLoader())), new ResponseHandler(this.client.packet, this.client.listener, this.client));
    }
}
