/*
 * Keeps one shared TCP connection to port 8000 on a given host and exchanges newline-terminated
 * UTF-8 text lines with it. getInstance creates the instance, whose constructor connects on a
 * pooled thread and then calls load; load opens the writer and starts ReceiveMsgTask to read
 * lines. sendmsg queues writes on the same pool. Received lines, failures and disconnects reach
 * registered SocketClientListener objects from pool threads. Either close or the end of the read
 * loop tears down the socket, writer and pool and clears the shared instance, so the next
 * getInstance builds a new one.
 */
package vrn.yz.android_play.SocketMoreUtil;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import vrn.yz.android_play.Utils.LogUtil;

public class MoreClient extends Socket {
    private static final int SERVER_PORT = 8000;
    private Socket client;
    private Writer writer;
    /**
     * Copy-on-write, so pool threads can iterate while listeners are added or removed elsewhere.
     */
    private List<SocketClientListener> listeners = new CopyOnWriteArrayList<>();
    private static MoreClient moreClient = null;
    /**
     * Loop flag for ReceiveMsgTask; once it is false, the read loop ends after its current
     * readLine returns.
     */
    private boolean isScan = true;
    private static final String END_MARK = "quit";
    private static final String END_MARKAll = "500";
    ExecutorService cachedThreadPool = Executors.newCachedThreadPool();

    /**
     * Once an instance exists, the ip argument is ignored until that instance is cleared. The
     * class lock keeps two threads from both creating one.
     */
    public static MoreClient getInstance(final String ip) {
        synchronized (MoreClient.class) {
            if (moreClient == null) {
                moreClient = new MoreClient(ip);
            }
            return moreClient;
        }
    }

    /**
     * Returns before the connection exists, so a listener added right after getInstance hears
     * connectFailed only if it registers before the attempt fails.
     */
    private MoreClient(final String ip) {
        cachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    client = new Socket(ip, SERVER_PORT);
                    load();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    for (SocketClientListener listener : listeners) {
                        listener.connectFailed("连接服务器失败");
                    }
                }
            }
        });

    }

    /**
     * Runs on the connecting thread. writer stays null until this point, so sendmsg calls made
     * earlier are dropped.
     */
    public void load() {
        try {
            writer = new OutputStreamWriter(client.getOutputStream(), "UTF-8");
            cachedThreadPool.execute(new ReceiveMsgTask());
        } catch (IOException e) {
            e.printStackTrace();
            for (SocketClientListener listener : listeners) {
                listener.writerFailed("发送消息失败，请重新发送");
            }
            isScan = false;
        }
    }

    /**
     * Each message is written on a pool thread with a trailing newline, matching the reader's
     * readLine framing. Empty or null messages are skipped.
     */
    public void sendmsg(final String msg) {
        cachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(msg) && writer != null) {
                    try {
                        writer.write(msg);
                        writer.write("\n");
                        writer.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                        for (SocketClientListener listener : listeners) {
                            listener.writerFailed("发送消息失败，请重新发送");
                        }
                    }
                }
            }
        });
    }

    public void addListener(SocketClientListener listener) {
        listeners.add(listener);
    }

    public void removeListener(SocketClientListener listener) {
        listeners.remove(listener);
    }

    /**
     * 关闭所有连接并赋值为空
     */
    @Override
    public void close() {
        try {
            if (writer != null) {
                writer.close();
            }
            if (client != null) {
                // Closing the socket wakes a blocked readLine with an exception, so ReceiveMsgTask
                // exits into its finally block.
                isScan = false;
                client.close();
            }
            if (cachedThreadPool != null) {
                cachedThreadPool.shutdownNow();
                cachedThreadPool = null;
            }

            moreClient = null;
        } catch (Exception e) {
            LogUtil.e("MoreClient", "close Exception" + e.getMessage());
            isScan = false;
        }
    }

    class ReceiveMsgTask implements Runnable {
        private BufferedReader buff;

        @Override
        public void run() {
            try {
                buff = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
                while (isScan) {
                    String result = buff.readLine();
                    // Each non-empty line, including the quit and 500 markers, goes to every
                    // listener before the markers are checked.
                    if (!TextUtils.isEmpty(result)) {
                        for (SocketClientListener listener : listeners) {
                            listener.getServerMsg(result);
                        }
                    }
                    if (END_MARK.equals(result)) {  //如果接收到服务器断开标志，手动断开
                        break;
                    }
                    // For 500 the listeners also get serverdisconnect, while quit above ends the
                    // loop without that notice.
                    if (END_MARKAll.equals(result)) {
                        for (SocketClientListener listener : listeners) {
                            listener.serverdisconnect("服务端主动断开");
                        }
                        isScan = false;
                        break;
                    }
                    // readLine returns null at end of stream, and TextUtils.isEmpty treats null
                    // and a blank line alike, so both end the connection with a disconnect notice.
                    if (TextUtils.isEmpty(result)) {
                        for (SocketClientListener listener : listeners) {
                            listener.serverdisconnect("服务端断开");
                        }
                        isScan = false;
                        break;
                    }
                }
            } catch (Exception e) {
                LogUtil.e("MoreClient 999", e.getMessage());
                isScan = false;
            } finally {
                // Runs on every exit from the loop, exceptions included; the first failing close
                // skips the ones after it. As in close(), the shared instance is cleared, unless a
                // newer one has taken its place.
                try {
                    if (moreClient == MoreClient.this) {
                        moreClient = null;
                    }
                    buff.close();
                    isScan = false;
                    writer.close();
                    client.close();
                    if (cachedThreadPool != null) {
                        cachedThreadPool.shutdownNow();
                        cachedThreadPool = null;
                    }
                } catch (Exception e) {
                    LogUtil.e("MoreClient 888", e.getMessage());
                    isScan = false;
                }
            }
        }
    }

    public interface SocketClientListener {

        void writerFailed(String msgStr);

        void connectFailed(String msgStr);

        void serverdisconnect(String msgStr);

        void getServerMsg(String msgStr);
    }
}
