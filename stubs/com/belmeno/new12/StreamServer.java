package com.belmeno.new12;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the outside stream host that the live-stream and remote-file tracks point at: a
 * small HTTP server on localhost. /live streams a generated tone without end, any *.wav path gives
 * a generated one-second WAV tone, and /7.html gives the Shoutcast v1 status line from the server's
 * own state (the listeners are the open /live connections). The port is a setting, the system
 * property stream.port, 8089 by default as in the track arrays.
 */
public class StreamServer {

    public static final int PORT = Integer.getInteger("stream.port", 8089);
    private static final int RATE = 8000; // 8-bit mono samples a second, so 64 kbps
    private static final int HZ = 440;
    private static final int MAX_LISTENERS = 32;

    private final HttpServer server;
    private final ExecutorService threads = Executors.newCachedThreadPool();
    /** Open /live connections by client address. */
    private final Map<String, Integer> open = new HashMap<>();
    private int listeners;
    private int peakListeners;

    public StreamServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(threads);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                if (path.equals("/live")) {
                    live(exchange);
                }
                else if (path.equals("/7.html")) {
                    send(exchange, "text/html", status().getBytes("UTF-8"));
                }
                else if (path.endsWith(".wav")) {
                    send(exchange, "audio/x-wav", wav(RATE, RATE));
                }
                else {
                    exchange.sendResponseHeaders(404, -1);
                }
                exchange.close();
            }
        });
    }

    /** Runs the server by hand, on the set port. */
    public static void main(String[] args) throws IOException {
        new StreamServer(PORT).start();
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        threads.shutdownNow();
    }

    /** The port it listens on, which port 0 leaves to the system. */
    public int getPort() {
        return server.getAddress().getPort();
    }

    /** currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle */
    private synchronized String status() {
        return "<html><body>" + listeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + open.size()
                + "," + RATE * 8 / 1000 + ",Live tone " + HZ + " Hz</body></html>";
    }

    private synchronized void count(String client, int change) {
        listeners += change;
        peakListeners = Math.max(peakListeners, listeners);
        int n = (open.containsKey(client) ? open.get(client) : 0) + change;
        if (n > 0) {
            open.put(client, n);
        }
        else {
            open.remove(client);
        }
    }

    /** Streams the tone in real time until the listener goes away or the server stops. */
    private void live(HttpExchange exchange) throws IOException {
        String client = exchange.getRemoteAddress().getAddress().getHostAddress();
        exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
        exchange.sendResponseHeaders(200, 0);
        count(client, 1);
        try (OutputStream out = exchange.getResponseBody()) {
            byte[] tenth = wav(RATE / 10, 0xFFFFFFFFL - 36); // the header gives the largest length
            out.write(tenth, 0, 44);
            while (true) {
                out.write(tenth, 44, tenth.length - 44);
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // the listener left, or the server stops
        } finally {
            count(client, -1);
        }
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    /** A PCM WAV of 8-bit mono samples of the tone, its header giving the data length. */
    private static byte[] wav(int samples, long dataLength) {
        ByteBuffer wav = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt((int) (dataLength + 36)).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE).putShort((short) 1)
                .putShort((short) 8).put("data".getBytes()).putInt((int) dataLength);
        for (int i = 0; i < samples; i++) {
            wav.put((byte) (128 + 100 * Math.sin(2 * Math.PI * HZ * i / RATE)));
        }
        return wav.array();
    }
}
