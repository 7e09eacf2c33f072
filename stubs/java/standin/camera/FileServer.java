/* Part of the camera stand-in (see CameraStandIn): HTTP for the files the camera holds. */
package standin.camera;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

final class FileServer {
    private final HttpServer mServer;

    FileServer(CameraStandIn camera) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(camera.address, CameraStandIn.HTTP_PORT), 0);
        mServer.createContext("/DCIM/", exchange -> serve(camera, exchange));
        mServer.start();
    }

    private static void serve(CameraStandIn camera, HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/DCIM/".length());
        File file = new File(camera.dcim(), name);
        if (name.isEmpty() || name.contains("/") || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type",
                name.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream");
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    void stop() {
        mServer.stop(0);
    }
}
