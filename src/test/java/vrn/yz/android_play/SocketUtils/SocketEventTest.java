/*
 * Exercises the ClientSocketEvent and ServerSocketEvent singletons over real loopback sockets on
 * port 8000, collecting every listener callback into heard in the order it arrives. heard is
 * copy-on-write because callbacks come in on the classes' own threads while the test thread reads
 * the list. Each test registers its listeners on the shared singleton and removes them in finally,
 * so later tests do not hear them.
 */
package vrn.yz.android_play.SocketUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The frame-based socket pair on port 8000: a client's frames end with '_', a server's with a zero byte. */
@RunWith(RobolectricTestRunner.class)
public class SocketEventTest {
    private final List<String> heard = new CopyOnWriteArrayList<>();

    /**
     * Polls every 10 ms for up to 300 tries, about three seconds, then fails if the condition
     * still does not hold.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private ClientSocketEvent.SocketClientListener client() {
        return new ClientSocketEvent.SocketClientListener() {
            @Override public void crreateError(String errorCode) { heard.add("error " + errorCode); }
            @Override public void lineResult(String event) { heard.add(event); }
            @Override public void getServerlisten(String serverMsg) { heard.add(serverMsg); }
            // close is left empty; the server leaving is checked through getClientStatus instead.
            @Override public void close(String closeStatus) { }
        };
    }

    private ServerSocketEvent.SocketListener server() {
        return new ServerSocketEvent.SocketListener() {
            @Override public void createResult(Boolean isSuccess, String ip, String port) { heard.add("created " + isSuccess); }
            @Override public void getClientMsg(String msg) { heard.add(msg); }
        };
    }

    @Test
    public void clientHearsEachFrameFailuresAndTheServerLeaving() throws Exception {
        ClientSocketEvent events = ClientSocketEvent.getInstance();
        ClientSocketEvent.SocketClientListener listener = client();
        events.addListener(listener);
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Only threads whose class name starts with ClientSocketEvent's, which covers its nested
        // thread classes, are recorded; crashes on any other thread are ignored.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            if (thread.getClass().getName().startsWith(ClientSocketEvent.class.getName())) {
                crashes.add(e);                             // a crash on one of the client's threads
            }
        });
        try {
            events.init("127.0.0.1");                       // no server yet
            await(() -> heard.contains("error 303.303"));
            // The server socket is bound before the second init, so this connect succeeds and
            // accept returns the client's link.
            try (ServerSocket host = new ServerSocket(8000)) {
                events.init("127.0.0.1");
                try (Socket link = host.accept()) {
                    await(() -> heard.contains("连接成功"));
                    // Two frames, each ended by a zero byte, arrive in one write, and the client
                    // has to split them into ab and cd.
                    link.getOutputStream().write("ab\0cd\0".getBytes());
                    await(() -> heard.contains("cd"));
                    // The exact list also shows that the failed first connect reported nothing
                    // besides its error.
                    assertEquals(Arrays.asList("error 303.303", "连接成功", "ab", "cd"), heard);
                    events.send(null);                      // reported, nothing sent
                    await(() -> heard.contains("error 404.404"));
                }
                await(() -> !events.getClientStatus());     // the server has left
            }
            // The pause gives the client's threads time to throw after the link closed, before
            // crashes is checked.
            Thread.sleep(100);
            assertTrue(crashes.isEmpty());
        } finally {
            // Restoring the handler and closing the singleton in finally keeps a failed assert
            // from leaving them in place for later tests.
            Thread.setDefaultUncaughtExceptionHandler(handler);
            events.close();
            events.removeListener(listener);
        }
    }

    @Test
    public void serverPassesEveryFrameToEachListenerAndReportsABusyPort() throws Exception {
        ServerSocketEvent events = ServerSocketEvent.getInstance();
        ServerSocketEvent.SocketListener first = server(), second = server();
        events.addListener(first);
        events.addListener(second);
        try {
            // ServerThread is an inner class built on this instance, run here on the test thread
            // against a byte stream with no socket, so both frames are delivered before run
            // returns.
            events.new ServerThread(null, new ByteArrayInputStream("ab_cd_".getBytes())).run();
            // Each frame ended by '_' goes to both listeners, first and then second, before the
            // next frame is read.
            assertEquals(Arrays.asList("ab", "ab", "cd", "cd"), heard);
            try (ServerSocket busy = new ServerSocket(8000)) {
                // Port 8000 is already bound by busy, so init fails and each of the two listeners
                // hears created false, entries 4 and 5 of heard.
                events.init();
                await(() -> heard.size() == 6);
                assertEquals(Arrays.asList("created false", "created false"), heard.subList(4, 6));
            }
        } finally {
            events.removeListener(first);
            events.removeListener(second);
        }
    }
}
