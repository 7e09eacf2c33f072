package com.zentatia.vpai;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;

import standin.server.VendorServer;

/** Starts the vendor-server stand-in where the server setting points. */
public final class ServerTestSupport {
    private ServerTestSupport() {
    }

    public static VendorServer startServer() throws Exception {
        URI server = URI.create(System.getProperty(Config.SERVER_PROPERTY));
        File data = Files.createTempDirectory("vendor").toFile();
        new File(data, "apk").mkdirs();
        VendorServer vendor = new VendorServer(server.getHost(), server.getPort(), data);
        vendor.start();
        return vendor;
    }
}
