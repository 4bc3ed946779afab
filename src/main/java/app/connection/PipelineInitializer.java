/*
 * Builds the Netty pipeline for each new TcpClient channel. It adds a 10-second read timeout, Java
 * object serialization for writes, and a deserializer limited to 10 MiB frames and to an
 * allow-list of reply classes. Last comes a ResponseHandler that passes decoded replies to the
 * client's packet and listener.
 */
package app.connection;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.serialization.ClassResolver;
import io.netty.handler.codec.serialization.ClassResolvers;
import io.netty.handler.codec.serialization.ObjectDecoder;
import io.netty.handler.codec.serialization.ObjectEncoder;
import io.netty.handler.timeout.ReadTimeoutHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.cylarix.sa.PacketData;

public final class PipelineInitializer extends ChannelInitializer {
    /** The classes that a server reply is made of; no other class is read in from the network. */
    public static final List<String> REPLY_CLASSES = Arrays.asList(PacketData.class.getName(), ArrayList.class.getName());
    public final TcpClient client;

    public PipelineInitializer(TcpClient tcpClient) {
        this.client = tcpClient;
    }

    @Override
    public final void initChannel(Channel channel) {
        // Weak caching keeps resolved classes without holding on to their class loader.
        ClassResolver resolver = ClassResolvers.weakCachingResolver(PipelineInitializer.class.getClassLoader());
        // Any name outside REPLY_CLASSES is refused before lookup, so this resolver never loads
        // it.
        ClassResolver replyClasses = name -> {
            // Unchecked: on a ClassNotFoundException the decoder falls back to its stream's own lookup.
            if (!REPLY_CLASSES.contains(name)) {
                throw new IllegalArgumentException("Unexpected class in server response: " + name);
            }
            return resolver.resolve(name);
        };
        ((SocketChannel) channel).pipeline().addLast(new ReadTimeoutHandler(10), new ObjectEncoder(), new ObjectDecoder(10485760, replyClasses), new ResponseHandler(this.client.packet, this.client.listener, this.client));
    }
}
