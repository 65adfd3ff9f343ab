package app;

import java.io.File;
import java.io.IOException;

import server.StandInServer;

/**
 * The stand-in server of the tests: started on a free loopback port with the device dev-1 of
 * a@b.example registered.
 */
public final class TestServer {

    public static StandInServer start() throws IOException {
        StandInServer server = new StandInServer(new File("stubs/server-data"));
        server.start(0);
        server.registerDevice("a@b.example", "dev-1");
        return server;
    }
}
