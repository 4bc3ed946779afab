/*
 * Stand-in for the app's own server (app-server.example:48667), which can't be had here.
 * Built on Netty like the client: one ru.cylarix.sa.PacketData comes in, one goes back, then the
 * client closes. It answers from its own data: the texts from a plain data file (an id, a tab and
 * the text on each line) and the version settings given as arguments; it serves the update APK
 * over HTTP with the JDK's HttpServer.
 * Run alone: mvn -B test-compile exec:java -Dexec.args="MIN LATEST NAME TEXTS APK" (see README).
 */
package stub;

import com.sun.net.httpserver.HttpServer;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.serialization.ClassResolvers;
import io.netty.handler.codec.serialization.ObjectDecoder;
import io.netty.handler.codec.serialization.ObjectEncoder;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import ru.cylarix.sa.PacketData;

public final class StubServer implements AutoCloseable {
    public static final String HOST = "app-server.example";
    public static final int PORT = 48667;
    /** Texts in one reply to 63. */
    public static final int PAGE = 10;

    private final int minVersion;
    private final int latestVersion;
    private final String latestName;
    private final NavigableMap<Integer, String> texts = new TreeMap<>(Collections.reverseOrder());
    private final Path apk;
    private final NioEventLoopGroup group = new NioEventLoopGroup(1);
    private final Channel channel;
    private final HttpServer http;

    public StubServer(int minVersion, int latestVersion, String latestName, Path textsFile, Path apk)
            throws IOException, InterruptedException {
        this.minVersion = minVersion;
        this.latestVersion = latestVersion;
        this.latestName = latestName;
        this.apk = apk;
        for (String line : Files.readAllLines(textsFile, StandardCharsets.UTF_8)) {
            int tab = line.indexOf('\t');
            if (tab > 0) {
                texts.put(Integer.parseInt(line.substring(0, tab).trim()), line.substring(tab + 1));
            }
        }
        http = HttpServer.create(new InetSocketAddress(0), 0);
        http.createContext("/update.apk", exchange -> {
            if (!Files.isRegularFile(apk)) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, Files.size(apk));
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(apk, out);
                }
            }
            exchange.close();
        });
        http.start();
        channel = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                .option(ChannelOption.SO_REUSEADDR, true)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ch.pipeline().addLast(new ObjectEncoder(),
                                new ObjectDecoder(ClassResolvers.weakCachingResolver(StubServer.class.getClassLoader())),
                                new ChannelInboundHandlerAdapter() {
                                    @Override
                                    public void channelRead(ChannelHandlerContext ctx, Object msg) {
                                        PacketData reply = answer((PacketData) msg);
                                        if (reply == null) {
                                            ctx.close();
                                        } else {
                                            ctx.writeAndFlush(reply);
                                        }
                                    }
                                });
                    }
                }).bind(PORT).sync().channel();
    }

    /** The reply to one request, or null for a code this server doesn't know. */
    public PacketData answer(PacketData request) {
        switch (request.getCode()) {
            case 63: {
                if (request.getVersion() < minVersion) {
                    return new PacketData(62);
                }
                int from = request.getAnekId();
                NavigableMap<Integer, String> page = from == 0 ? texts : texts.tailMap(from, true);
                List<String> ids = new ArrayList<>();
                List<String> data = new ArrayList<>();
                for (Integer id : page.keySet()) {
                    if (ids.size() == PAGE) {
                        break;
                    }
                    ids.add(Integer.toString(id));
                    data.add(page.get(id));
                }
                return new PacketData(from == 0 ? 65 : 64, ids, data);
            }
            case 66:
                if (request.getVersion() < minVersion) {
                    return new PacketData(62);
                }
                return request.getVersion() < latestVersion ? new PacketData(68, latestName) : new PacketData(69);
            case 67:
                return new PacketData("http://" + HOST + ":" + http.getAddress().getPort() + "/update.apk", 67);
            default:
                return null;
        }
    }

    @Override
    public void close() {
        channel.close().syncUninterruptibly();
        group.shutdownGracefully(0, 1, TimeUnit.SECONDS).syncUninterruptibly();
        http.stop(0);
    }

    /** Arguments: minimum version, latest version, latest version's name, texts file, APK file. */
    public static void main(String[] args) throws Exception {
        String[] a = args.length == 5 ? args : new String[] {"33", "33", "1.24", "stubs/texts.txt", "stubs/update.apk"};
        StubServer server = new StubServer(Integer.parseInt(a[0]), Integer.parseInt(a[1]), a[2], Paths.get(a[3]), Paths.get(a[4]));
        System.out.println("Stub server on port " + PORT + ", APK at " + server.answer(new PacketData(67)).getUpdateUrl());
        server.channel.closeFuture().sync();
    }
}
