package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * Stand-in for the servers that the sample playlist's tracks, stream and playlists live on, which
 * cannot be had here. On localhost it serves the files of a folder over HTTP, a live stream at
 * /stream, and that stream's status page /7.html, computed from its own state: the listeners are
 * the open stream connections. As on a Shoutcast server, /7.html gives the stream to a client whose
 * User-Agent does not begin with "Mozilla".
 */
public final class StandInServer
{
    public static final int PORT = 8765;
    static final int MAX_LISTENERS = 32;
    static final int BITRATE_KBPS = 64;
    /** How long one stream connection is served at the most. */
    static final long STREAM_MILLIS = 30000;

    private final Path root;
    private final HttpServer server;
    private int listeners;
    private int peakListeners;
    private final Set<String> uniqueListeners = new HashSet<>();
    private volatile boolean sourceOnline = true;
    private volatile String songTitle = "Chime";
    private volatile long responseDelayMillis;

    private StandInServer(Path root) throws IOException
    {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 16);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    private static StandInServer running;

    /** Starts the server once per process, serving stubs/server/files (or -Dstandin.files). */
    public static synchronized StandInServer start() throws IOException
    {
        if (running == null)
        {
            try
            {
                running = new StandInServer(Paths.get(System.getProperty("standin.files", "stubs/server/files")).toAbsolutePath());
            }
            catch (BindException e)
            {
                throw new IOException("Port " + PORT + " is taken; stop the other stand-in server", e);
            }
        }
        return running;
    }

    /** Runs the server alone until the process is stopped. */
    public static void main(String[] args) throws IOException, InterruptedException
    {
        start();
        System.out.println("Stand-in server on http://localhost:" + PORT + "/");
        new java.util.concurrent.CountDownLatch(1).await();
    }

    /** Takes the stream's source down or up; the status page follows. */
    public void setSourceOnline(boolean online)
    {
        sourceOnline = online;
    }

    /** Makes every file and the status page answer that much later, as a slow server does. */
    public void setResponseDelay(long millis)
    {
        responseDelayMillis = millis;
    }

    public void setSongTitle(String title)
    {
        songTitle = title;
    }

    public synchronized int getListeners()
    {
        return listeners;
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        try
        {
            String path = exchange.getRequestURI().getPath();
            String agent = exchange.getRequestHeaders().getFirst("User-Agent");
            // As a Shoutcast server does, only a browser's agent gets the status page; others get the stream.
            if (path.equals("/7.html") && agent != null && agent.startsWith("Mozilla"))
            {
                Thread.sleep(responseDelayMillis);
                send(exchange, 200, "text/html", statusLine().getBytes(StandardCharsets.UTF_8));
            }
            else if (path.equals("/stream") || path.equals("/7.html"))
                stream(exchange);
            else
            {
                Thread.sleep(responseDelayMillis);
                Path file = root.resolve(path.substring(1)).normalize();
                if (!file.startsWith(root) || !Files.isRegularFile(file))
                    send(exchange, 404, "text/html", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
                else
                    send(exchange, 200, typeOf(file.toString()), Files.readAllBytes(file));
            }
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        finally
        {
            exchange.close();
        }
    }

    private synchronized String statusLine()
    {
        return "<html><body>" + listeners + "," + (sourceOnline ? 1 : 0) + "," + peakListeners + "," + MAX_LISTENERS
            + "," + uniqueListeners.size() + "," + BITRATE_KBPS + "," + songTitle + "</body></html>";
    }

    private void stream(HttpExchange exchange) throws IOException
    {
        // Every chunk is the whole of audio/morning.wav, header included, sent again and again,
        // whereas a Shoutcast server relays the live audio that its source sends.
        byte[] chunk = Files.readAllBytes(root.resolve("audio/morning.wav"));
        synchronized (this)
        {
            listeners++;
            peakListeners = Math.max(peakListeners, listeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress() + " "
                                + exchange.getRequestHeaders().getFirst("User-Agent"));
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        // This is a plain 200 response with only a Content-Type, without the icy- headers that a
        // Shoutcast server adds to describe the stream.
        exchange.sendResponseHeaders(200, 0);
        // A connection is cut after STREAM_MILLIS even while the source is online, whereas a
        // Shoutcast stream runs until the listener or the source leaves.
        long end = System.currentTimeMillis() + STREAM_MILLIS;
        try (OutputStream out = exchange.getResponseBody())
        {
            while (sourceOnline && System.currentTimeMillis() < end)
            {
                out.write(chunk);
                out.flush();
                Thread.sleep(250);
            }
        }
        catch (IOException | InterruptedException e)
        {
            // the listener went away
        }
        finally
        {
            synchronized (this)
            {
                listeners--;
            }
        }
    }

    private static String typeOf(String name)
    {
        if (name.endsWith(".wav"))
            return "audio/wav";
        if (name.endsWith(".m3u"))
            return "audio/x-mpegurl";
        if (name.endsWith(".pls"))
            return "audio/x-scpls";
        return name.endsWith(".html") ? "text/html" : "application/octet-stream";
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }
}
