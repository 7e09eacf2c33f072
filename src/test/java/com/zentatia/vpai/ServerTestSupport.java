/*
 * Runs the vendor server at the host and port of the server system property, with a new temporary
 * data folder, and signs a fresh phone number up and in through LoginHelper, waiting for each
 * step.
 */
package com.zentatia.vpai;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;

import standin.server.VendorServer;

/** Starts the vendor-server stand-in where the server setting points. */
public final class ServerTestSupport {
    /** Registers phone with the server and logs in, through LoginHelper as the login screen does. */
    public static void loginNewUser(android.app.Activity activity, VendorServer server, String phone) throws Exception {
        com.zentatia.vpai.account.LoginHelper login = com.zentatia.vpai.account.LoginHelper.getInstance();
        login.getSmsCode(activity, phone);
        // The server keeps the last code it sent, so its appearance ends the SMS step, and its
        // removal after registering is taken as the account being made.
        CameraTestSupport.waitFor("the code", 10, () -> server.lastCode(phone) != null);
        login.doRegist(activity, phone, "pw", server.lastCode(phone));
        CameraTestSupport.waitFor("the account", 10, () -> server.lastCode(phone) == null);
        login.doLogin(activity, phone, "pw");
        CameraTestSupport.waitFor("the login", 10, () -> login.isLogin(activity));
    }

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
