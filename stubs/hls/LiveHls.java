/*
 * Stand-in for the radio's live HLS stream, which can't be reached here: an HTTP server on 127.0.0.1
 * serving /live.m3u8, a live media playlist (a sliding window of three segments, no end), and the
 * segments /segN.aac it generates: packed audio, each opened by the ID3 PRIV timestamp that packed
 * audio needs, then ADTS frames of silence (AAC LC, 44.1 kHz, stereo). Other paths answer 404.
 *
 * Run: java stubs/hls/LiveHls.java [PORT]   (PORT 0 or none: any free port; the URL is printed)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class LiveHls {
    static final int SAMPLE_RATE = 44100;
    static final int FRAMES_PER_SEGMENT = 86;
    static final int SAMPLES_PER_FRAME = 1024;
    static final double SEGMENT_SECONDS = (double) FRAMES_PER_SEGMENT * SAMPLES_PER_FRAME / SAMPLE_RATE;
    static final int WINDOW = 3;
    static final String PRIV_OWNER = "com.apple.streaming.transportStreamTimestamp";
    // ADTS header: AAC LC, 44.1 kHz, 2 channels, frame length 71 (7 + 64 bytes of payload)
    static final byte[] ADTS = {(byte) 0xFF, (byte) 0xF1, 0x50, (byte) 0x80, 0x08, (byte) 0xFF, (byte) 0xFC};
    static final int PAYLOAD = 64;

    static final long START = System.currentTimeMillis();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("live hls stand-in: http://127.0.0.1:" + server.getAddress().getPort() + "/live.m3u8");
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        String type;
        if (path.equals("/live.m3u8")) {
            body = playlist().getBytes(StandardCharsets.UTF_8);
            type = "application/vnd.apple.mpegurl";
        } else if (path.matches("/seg\\d+\\.aac")) {
            body = segment(Long.parseLong(path.substring(4, path.length() - 4)));
            type = "audio/aac";
        } else {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The window of segments that is live now. */
    static String playlist() {
        long first = (long) ((System.currentTimeMillis() - START) / 1000.0 / SEGMENT_SECONDS);
        StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n");
        sb.append("#EXT-X-MEDIA-SEQUENCE:").append(first).append('\n');
        for (long n = first; n < first + WINDOW; n++)
            sb.append(String.format("#EXTINF:%.5f,\nseg%d.aac\n", SEGMENT_SECONDS, n));
        return sb.toString();
    }

    static byte[] segment(long n) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ID3v2.4 tag with one PRIV frame: the segment's start as a 33-bit 90 kHz timestamp
        byte[] owner = PRIV_OWNER.getBytes(StandardCharsets.ISO_8859_1);
        int frameSize = owner.length + 1 + 8;
        long timestamp = (n * FRAMES_PER_SEGMENT * SAMPLES_PER_FRAME * 90000L / SAMPLE_RATE) & 0x1FFFFFFFFL;
        out.write(new byte[]{'I', 'D', '3', 4, 0, 0}, 0, 6);
        out.write(syncSafe(10 + frameSize), 0, 4);
        out.write(new byte[]{'P', 'R', 'I', 'V'}, 0, 4);
        out.write(syncSafe(frameSize), 0, 4);
        out.write(new byte[2], 0, 2);
        out.write(owner, 0, owner.length);
        out.write(0);
        out.write(ByteBuffer.allocate(8).putLong(timestamp).array(), 0, 8);
        for (int i = 0; i < FRAMES_PER_SEGMENT; i++) {
            out.write(ADTS, 0, ADTS.length);
            out.write(new byte[PAYLOAD], 0, PAYLOAD);
        }
        return out.toByteArray();
    }

    static byte[] syncSafe(int size) {
        return new byte[]{(byte) ((size >> 21) & 0x7F), (byte) ((size >> 14) & 0x7F), (byte) ((size >> 7) & 0x7F),
                (byte) (size & 0x7F)};
    }
}
