/*
 * Stand-in for the WCG device, which this machine does not have. It listens on 127.0.0.1, reads
 * the app's frames (text from one '#' to the next; the name frame "#12..." in GBK, the rest in
 * ASCII), prints each one and answers every frame with one line "code=value\n". Stopping it
 * closes the client's socket too.
 * Run alone: java stubs/WcgDevice.java PORT
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WcgDevice {
    public final List<String> frames = new CopyOnWriteArrayList<>();
    /** Set when the app closes its end of the link. */
    public volatile boolean clientClosed = false;

    private final ServerSocket server;
    private volatile Socket client = null;

    public WcgDevice(int port) throws IOException {
        server = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"));
    }

    public static void main(String[] args) throws IOException {
        WcgDevice device = new WcgDevice(Integer.parseInt(args[0]));
        System.out.println("device stand-in on 127.0.0.1:" + device.port());
        device.serve();
    }

    public int port() {
        return server.getLocalPort();
    }

    public void start() {
        Thread thread = new Thread(this::serve);
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() throws IOException {
        server.close();
        Socket sock = client;
        if (sock != null) {
            sock.close();
        }
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket sock = server.accept()) {
                client = sock;
                clientClosed = false;
                InputStream in = sock.getInputStream();
                ByteArrayOutputStream frame = new ByteArrayOutputStream();
                int b;
                while ((b = in.read()) >= 0) {
                    if (frame.size() > 0 || b == '#') {
                        frame.write(b);
                    }
                    if (b == '#' && frame.size() > 1) {
                        sock.getOutputStream().write(answer(frame.toByteArray()));
                        frame.reset();
                    }
                }
                clientClosed = true;
            } catch (IOException e) {
                // the link or the server was closed; accept again unless stopped
            }
        }
    }

    private byte[] answer(byte[] bytes) {
        Charset charset = Charset.forName(bytes.length > 3 && bytes[1] == '1' && bytes[2] == '2' ? "GBK" : "US-ASCII");
        String text = new String(bytes, charset);
        String code = text.substring(1, Math.min(3, text.length() - 1));
        String value = text.substring(1 + code.length(), text.length() - 1);
        frames.add(text);
        System.out.println(text);
        return (code + "=" + value + "\n").getBytes(charset);
    }
}
