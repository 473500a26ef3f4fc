/*
 * Stand-in for the maker's update server (ckversion.php), which can't be had: a small HTTP server
 * on the loopback address. It answers the upgrade check from its own latest version and the
 * request's v (the app's version, as CommonUtil.formatVersionCode writes it): code 1010 (forced)
 * when v is below the minimum version it still supports, 1001 (optional) when v is below the
 * latest, 1000 (none) otherwise. It serves the upgrade message at msgurl and the APK at downurl (not found when it has none).
 * Runs point the app's update-server setting (system property avs.update.server) at baseUrl().
 *
 *   java -cp target/classes com.vendor.update.UpdateServer PORT LATEST MINIMUM [APK_FILE]
 */
package com.vendor.update;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;

public class UpdateServer {

    private final String latest;
    private final String minimum;
    private final String message;
    private final byte[] apk;
    private ServerSocket socket;

    /** latest and minimum are version names such as "1.2" or "1.2.3". */
    public UpdateServer(String latest, String minimum, String message, byte[] apk) {
        this.latest = latest;
        this.minimum = minimum;
        this.message = message;
        this.apk = apk;
    }

    /** Listens on 127.0.0.1 (port 0 picks a free one) and serves on a thread of its own. */
    public UpdateServer start(int port) throws IOException {
        socket = new ServerSocket(port, 16, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(new Runnable() {
            public void run() {
                while (!socket.isClosed()) {
                    try {
                        final Socket client = socket.accept();
                        new Thread(new Runnable() {
                            public void run() {
                                serve(client);
                            }
                        }).start();
                    } catch (IOException e) {
                        // closed
                    }
                }
            }
        }, "UpdateServer");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public void stop() throws IOException {
        socket.close();
    }

    /** The value for the app's update-server setting. */
    public String baseUrl() {
        return "http://127.0.0.1:" + socket.getLocalPort() + "/athomeversion/";
    }

    /** A version as its numbers: "1.2.3" and "0x01020300" both give 1, 2, 3, 0. */
    static int[] parts(String version) {
        if (version.startsWith("0x")) {
            String hex = version.substring(2);
            int[] parts = new int[hex.length() / 2];
            for (int i = 0; i < parts.length; i++) {
                parts[i] = Integer.parseInt(hex.substring(2 * i, 2 * i + 2));
            }
            return parts;
        }
        String[] names = version.split("\\.");
        int[] parts = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            parts[i] = Integer.parseInt(names[i]);
        }
        return parts;
    }

    static int compare(String a, String b) {
        int[] x = parts(a), y = parts(b);
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int u = i < x.length ? x[i] : 0, v = i < y.length ? y[i] : 0;
            if (u != v) {
                return u < v ? -1 : 1;
            }
        }
        return 0;
    }

    String check(String appVersion) {
        String code;
        if (appVersion == null || appVersion.isEmpty()) {
            code = "1000";
        } else if (compare(appVersion, minimum) < 0) {
            code = "1010";
        } else if (compare(appVersion, latest) < 0) {
            code = "1001";
        } else {
            code = "1000";
        }
        return "{\"code\":\"" + code + "\",\"version\":\"" + latest + "\",\"msgurl\":\"" + baseUrl()
                + "message.txt\",\"downurl\":\"" + baseUrl() + "AVSAndroid.apk\"}";
    }

    private void serve(Socket client) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
            String request = in.readLine();
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                // headers are not needed
            }
            String target = request == null ? "" : request.split(" ")[1];
            String path = target.contains("?") ? target.substring(0, target.indexOf('?')) : target;
            String query = target.contains("?") ? target.substring(target.indexOf('?') + 1) : "";
            int status = 200;
            String type = "text/plain; charset=utf-8";
            byte[] body;
            if (path.endsWith("/ckversion.php")) {
                String v = null;
                for (String pair : query.split("&")) {
                    if (pair.startsWith("v=")) {
                        v = URLDecoder.decode(pair.substring(2), "UTF-8");
                    }
                }
                type = "application/json";
                body = check(v).getBytes("UTF-8");
            } else if (path.endsWith("/message.txt")) {
                body = message.getBytes("UTF-8");
            } else if (path.endsWith("/AVSAndroid.apk") && apk != null) {
                type = "application/vnd.android.package-archive";
                body = apk;
            } else {
                status = 404;
                body = "not found".getBytes("UTF-8");
            }
            OutputStream out = client.getOutputStream();
            out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Not Found") + "\r\nContent-Type: " + type
                    + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
            out.write(body);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                client.close();
            } catch (IOException e) {
                // gone
            }
        }
    }

    public static void main(String[] args) throws Exception {
        byte[] apk = args.length > 3 ? Files.readAllBytes(new File(args[3]).toPath()) : "stand-in apk".getBytes("UTF-8");
        UpdateServer server = new UpdateServer(args[1], args[2],
                "Version " + args[1] + " is out.", apk).start(Integer.parseInt(args[0]));
        System.out.println(server.baseUrl());
        Thread.currentThread().join();
    }
}
