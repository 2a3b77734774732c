// Stand-in for the phone that GetFileFromPhone reads a file from: serves one file's bytes to one
// connection on loopback, then closes.
package com.mirino.phone;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

public class PhoneFileSender {

    /** Listens on 127.0.0.1 and returns the port; the file is sent from a thread of its own. */
    public static int start(File file) throws IOException {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            try (ServerSocket s = server; Socket socket = s.accept(); OutputStream out = socket.getOutputStream()) {
                Files.copy(file.toPath(), out);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }, "phone");
        thread.setDaemon(true);
        thread.start();
        return server.getLocalPort();
    }
}
