/*
 * Part of the camera stand-in (see CameraStandIn): the control port. A WebSocket upgrade goes on to
 * the control WebSocket; any other HTTP request goes to the file server, as the app fetches the
 * camera's files over the USB link through this port.
 */
package standin.camera;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

final class ControlPort {
    private final ServerSocket mSocket = new ServerSocket();

    ControlPort(InetSocketAddress at, InetSocketAddress webSocket, InetSocketAddress files) throws IOException {
        mSocket.setReuseAddress(true);
        mSocket.bind(at);
        Thread t = new Thread(() -> {
            while (!mSocket.isClosed()) {
                try {
                    Socket client = mSocket.accept();
                    Thread link = new Thread(() -> link(client, webSocket, files), "camera-ctrl-link");
                    link.setDaemon(true);
                    link.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "camera-ctrl-port");
        t.setDaemon(true);
        t.start();
    }

    /** Reads the request's head, then joins the client to the server it is meant for. */
    private static void link(Socket client, InetSocketAddress webSocket, InetSocketAddress files) {
        try (Socket c = client; Socket server = new Socket()) {
            InputStream in = c.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            // the last four bytes read; the head ends at CR LF CR LF
            int last = 0;
            int b;
            while (last != 0x0d0a0d0a && (b = in.read()) >= 0) {
                head.write(b);
                last = last << 8 | b;
            }
            String text = head.toString(StandardCharsets.ISO_8859_1);
            boolean upgrade = text.toLowerCase(Locale.ROOT).contains("upgrade: websocket");
            server.connect(upgrade ? webSocket : files);
            OutputStream toServer = server.getOutputStream();
            toServer.write(head.toByteArray());
            Thread up = new Thread(() -> {
                try {
                    in.transferTo(toServer);
                    server.shutdownOutput();
                } catch (IOException e) {
                    // the link is closed
                }
            }, "camera-ctrl-up");
            up.setDaemon(true);
            up.start();
            server.getInputStream().transferTo(c.getOutputStream());
        } catch (IOException e) {
            // the client or the server went away
        }
    }

    void stop() {
        try {
            mSocket.close();
        } catch (IOException e) {
            // it is closed
        }
    }
}
