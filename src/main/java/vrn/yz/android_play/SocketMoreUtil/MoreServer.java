/*
 * Runs a TCP server on port 8000 that serves a small number of clients. Each client gets its own
 * Task thread, which reads UTF-8 lines from it. Events are reported to the registered
 * SocketServerListener objects. The constructor binds the ServerSocket on a pooled thread and then
 * calls load(), which starts both the PushMsgTask dispatcher and the accept loop. Tasks queue
 * outgoing replies as "user.content" strings in the shared msgQueue, and PushMsgTask writes the
 * content part to the Task registered under the user part in namethreadList. Each Task is named by
 * its client's remote port, and setIp records that port's address in nameandIp and in the first
 * free PlayConstant.Biancai slot.
 */
package vrn.yz.android_play.SocketMoreUtil;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import vrn.yz.android_play.Constant.PlayConstant;
import vrn.yz.android_play.Utils.GetIpAddress;
import vrn.yz.android_play.Utils.LogUtil;

public class MoreServer {
    /**
     * Port the ServerSocket binds to; ClientSocketEvent and ServerSocketEvent use the same 8000.
     */
    private static final int SERVER_PORT = 8000;
    private static MoreServer moreServer;
    private static final String END_MARK = "quit";
    /**
     * Line that ends a session: the Task echoes "500" and returns, and its finally block closes
     * the socket; moreServerClose() sends the same text to every client.
     */
    private static final String END_MARKAll = "500";
    private static final String VIEW_USER = "viewuser";
    /**
     * A bare "404" line gets "<port>.404" written straight back; a line ending in "_404" ends the
     * session instead.
     */
    private static final String Client_quit = "404";
    /**
     * Ping line, answered directly with the client's port followed by ".400".
     */
    private static final String Test_Msg = "130";

    /**
     * Ports of connected clients in connection order, listed by onlineUsers().
     */
    private static List<String> userList = new CopyOnWriteArrayList<>();
    private static List<Task> threadList = new ArrayList<>();
    /**
     * Maps a client's port string to its Task; PushMsgTask finds the recipient of every queued
     * message here, so a Task missing from it gets no queued messages.
     */
    private static Map<String, Task> namethreadList = new ConcurrentHashMap<>();
    /**
     * Port string to the address value from GetIpAddress.getStringip, filled by setIp and read
     * when a client's stream ends to build "<address>_404".
     */
    private static HashMap<String, String> nameandIp = new HashMap<>();
    private static List<Thread> tangthreadlist = new ArrayList<>();
    private ServerSocket server;
    private List<SocketServerListener> listeners = new ArrayList<>();
    /**
     * Keeps the accept loop running; it is cleared by an accept failure or by resetMoreServer().
     */
    private Boolean isScan = true;
    private String target = "";
    /**
     * Holds at most 20 pending "user.content" messages; put() blocks the calling Task while it is
     * full.
     */
    private static BlockingQueue<String> msgQueue = new ArrayBlockingQueue<>(20);
    ExecutorService cachedThreadPool = Executors.newCachedThreadPool();


    /**
     * Lazily creates the single instance under the class lock; resetMoreServer() sets it back to
     * null, so the next call builds a new server that binds port 8000 again.
     */
    public static MoreServer getInstance() {
        synchronized (MoreServer.class) {
            if (moreServer == null) {
                moreServer = new MoreServer();
            }
            return moreServer;
        }
    }


    /**
     * Binding runs on a pool thread so getInstance() returns at once; listeners added after the
     * bind completes never receive createResult, and a bind failure is only logged, leaving load()
     * uncalled.
     */
    private MoreServer() {
        cachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    server = new ServerSocket(SERVER_PORT);
                    if (server != null) {
                        //serverSocket创建成功的处理
                        for (SocketServerListener listener : listeners) {
                            listener.createResult(true, "createss", "ss");
                        }
                    }
                    load();
                } catch (IOException e) {
                    LogUtil.e("more server", e.getMessage() + "");
                } catch (Exception e) {
                    LogUtil.e("more server 111", e.getMessage() + "");
                }
            }
        });


    }

    /**
     * Starts the dispatcher and the accept loop as two pooled threads and returns immediately.
     * Each accepted socket is either closed at once when all three Biancai slots are taken, or
     * recorded by setIp under its remote port and given a Task.
     */
    public void load() throws Exception {
        cachedThreadPool.execute(new PushMsgTask());
        cachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {

                // Closing the server in resetMoreServer() makes accept throw an IOException, which
                // clears isScan and ends this loop.
                while (isScan) {
                    Socket socket = null;
                    try {
                        if (server != null) {
                            if (!server.isClosed()) {
                                socket = server.accept();
                            }
                        }

                    } catch (IOException e) {
                        LogUtil.e("Server Exception8888", e.getMessage());
                        isScan = false;
                    }


                    if (socket != null) {
                        // All three slots filled means there is no room for another client, so the
                        // socket is closed without a Task.
                        if (!TextUtils.isEmpty(PlayConstant.BiancaiOne) && !TextUtils.isEmpty(PlayConstant.BiancaiTwo) && !TextUtils.isEmpty(PlayConstant.BiancaiThree)) {
                            try {
                                LogUtil.e("Socket Server 77777", "多于1个连接 断开" + "Form Cliect[port:" + socket.getPort() + "] "
                                        + socket.getInetAddress().getHostAddress() + "断开连接");
                                socket.close();
                            } catch (Exception e) {
                                LogUtil.e("Socket Server 77777", "多于1个连接 断开" + "Form Cliect[port:" + socket.getPort() + "] "
                                        + socket.getInetAddress().getHostAddress() + "断开连接异常" + e.getMessage());
                            }
                        } else {
                            // The remote port is the name shared by setIp, Task and nameandIp; a
                            // client at port 51234 is stored under "51234".
                            setIp(GetIpAddress.getStringip(socket.getInetAddress().getHostAddress()), String.valueOf(socket.getPort()));
                            cachedThreadPool.execute(new Task(socket));
                        }
                    }
                }
            }
        });
    }

    /**
     * Serves one client: the constructor registers it and queues a greeting, and run() reads lines
     * until the session ends and then unregisters it.
     */
    class Task implements Runnable {
        private Socket socket;
        private BufferedReader buff;
        private String userName;
        private Writer writer;

        public Task(Socket socket) {
            this.socket = socket;
            // Must match the key setIp used, since run() looks up nameandIp with this name.
            this.userName = String.valueOf(socket.getPort());
            try {
                buff = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                writer = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
            } catch (Exception e) {
                LogUtil.e("Socket Task", e.getMessage() + "");
            }


            // Registration happens before the Task is executed, so the queued greeting below
            // already finds this Task in namethreadList.
            userList.add(userName);
            threadList.add(this);

            namethreadList.put(userName, this);

            for (SocketServerListener listener : listeners) {
                listener.getClientLineSuccess(GetIpAddress.getStringip(socket.getInetAddress().getHostAddress()));
            }
            // PushMsgTask splits "51234.200" at the last dot and writes "200" to the Task named
            // "51234".
            pushMsg(userName + ".200");

            LogUtil.e("Socket Server", "Form Cliect[port:" + socket.getPort() + "] " + userName + "连接成功");
        }


        /**
         * Checks run in this order on each line; the session ends on "500", on a line ending in
         * "_404", on an empty line, at end of stream, or on an exception.
         */
        @Override
        public void run() {
            try {
                while (true) {
                    String msg = this.buff.readLine();
                    if (Test_Msg.equals(msg)) {
                        //ping通
                        sendMsg(userName + ".400");
                    } else if (Client_quit.equals(msg)) {
                        sendMsg(userName + ".404");
                    } else if (VIEW_USER.equals(msg)) {
                        sendMsg(this.onlineUsers());
                    } else if (END_MARKAll.equals(msg)) {
                        sendMsg("500");
                        return;
                    } else if (!TextUtils.isEmpty(msg) && msg.endsWith("_" + Client_quit)) {
                        for (SocketServerListener listener : listeners) {
                            listener.getClientServerMsg(MoreServer.replaceBlank(msg));
                        }
                        return;
                    } else if (TextUtils.isEmpty(msg)) {
                        if (nameandIp.containsKey(String.valueOf(userName))) {
                            msg = nameandIp.get(userName) + "_404";
                            for (SocketServerListener listener : listeners) {
                                listener.getClientServerMsg(MoreServer.replaceBlank(msg));
                            }
                        }
                        return;
                    } else {
                        for (SocketServerListener listener : MoreServer.this.listeners) {
                            listener.getClientServerMsg(MoreServer.replaceBlank(msg));
                        }
                        pushMsg(userName + ".400");
                    }
                }
            } catch (Exception e) {
                LogUtil.e("Server Socket", "Task exception" + e.getMessage());

            } finally {
                try {
                    writer.close();
                    buff.close();
                    socket.close();
                } catch (Exception e) {
                }
                userList.remove(userName);
                threadList.remove(this);
                namethreadList.remove(userName);
                LogUtil.e("Socket Server", "Form Cliect[port:" + socket.getPort() + "] " + userName + "断开连接");
            }
        }

        /**
         * Blocks while the queue already holds 20 messages; an interrupt drops the message after
         * logging.
         */
        private void pushMsg(String msg) {
            try {
                MoreServer.msgQueue.put(msg);
            } catch (InterruptedException e) {
                LogUtil.e("Server pushmsg interrupt", "Task exception" + e.getMessage());
            }
        }

        /**
         * Writes the message plus CRLF and flushes; null or empty messages are skipped. A write
         * failure closes this client, removes it from userList and threadList, and queues
         * "<port>.404" for it.
         */
        private void sendMsg(String msg) {
            if (!TextUtils.isEmpty(msg)) {
                try {
                    writer.write(msg);
                    writer.write("\r\n");
                    writer.flush();
                } catch (Exception e) {
                    try {
                        writer.close();
                        buff.close();
                        socket.close();
                    } catch (Exception e1) {
                    }
                    userList.remove(userName);
                    threadList.remove(this);
                    pushMsg(userName + ".404");
                    LogUtil.e("Socket Server", "Form Cliect[port:" + socket.getPort() + "] " + userName + "断开");
                }
            }
        }


        /**
         * Builds a header holding the count, then one bracketed port per line; two clients give
         * "(2)" in the header followed by "[51234]" and "[51240]".
         */
        private String onlineUsers() {
            StringBuffer sbf = new StringBuffer();
            sbf.append("======== 在线成员列表(").append(userList.size()).append(") ========\r\n");
            for (int i = 0; i < userList.size(); i++) {
                sbf.append("[" + userList.get(i) + "]\r\n");
            }
            sbf.append("===============================");
            return sbf.toString();
        }
    }


    /**
     * Single consumer of msgQueue. For each message, it delivers the text after the last dot to
     * the Task whose key equals the text before it. It stops only when interrupted, as
     * shutdownNow() in resetMoreServer() does.
     */
    class PushMsgTask implements Runnable {

        @Override
        public void run() {
            while (true) {
                String msg = null;
                try {
                    msg = msgQueue.take();
                } catch (InterruptedException e) {
                    LogUtil.e("server inter", "ssss" + e.getMessage() + "");
                    return;
                }

                if (msg != null) {
                    for (Map.Entry<String, Task> entry : namethreadList.entrySet()) {
                        if (getUser(msg).equals(entry.getKey())) {
                            entry.getValue().sendMsg(getContentMsg(msg));
                        }
                    }
                }
            }
        }
    }

    /**
     * Text before the last dot: "51234.200" gives "51234"; with no dot it returns "", which
     * matches no port key.
     */
    private String getUser(String msg) {
        String s = "";
        if (msg.contains(".")) {
            int posdoit = msg.lastIndexOf(".");
            s = msg.substring(0, posdoit);
        }

        return s;
    }

    /**
     * Text after the last dot: "51234.200" gives "200", and a trailing dot gives "".
     */
    private String getContentMsg(String msg) {
        String s = "";
        if (msg.contains(".")) {
            int posdoit = msg.lastIndexOf(".");
            s = msg.substring(posdoit + 1);
        }
        return s;
    }


    /**
     * Callbacks are invoked on pool threads, never on the thread that registered the listener.
     */
    public interface SocketServerListener {
        void createResult(Boolean isSuccess, String ip, String port);

        void getClientServerMsg(String msg);

        void getClientLineSuccess(String lineName);
    }


    public void addListener(SocketServerListener listener) {
        listeners.add(listener);
    }

    public void removeListener(SocketServerListener listener) {
        listeners.remove(listener);
    }


    /**
     * Sends "500" to every client, iterating a copy because a failed send removes that Task from
     * threadList during the loop.
     */
    public void moreServerClose() {

        if (threadList != null) {
            for (Task task : new ArrayList<>(threadList)) {
                task.sendMsg("500");
            }
        }
    }

    /**
     * Stops the accept loop by clearing isScan and closing the server, interrupts pooled threads
     * with shutdownNow(), and drops the singleton. Open client sockets and the
     * PlayConstant.Biancai slots are left untouched here.
     */
    public void resetMoreServer() {
        try {

            threadList.clear();
            namethreadList.clear();
            if (server != null) {
                this.isScan = false;
                server.close();
            }

            if (cachedThreadPool != null) {
                cachedThreadPool.shutdownNow();
            }
            nameandIp.clear();
            moreServer = null;
        } catch (IOException e) {
            LogUtil.e("MoreServer Close Exception", e.getMessage());
        }
    }


    /**
     * Removes only line feeds, so carriage returns stay: "a\nb" becomes "ab", and null gives "".
     */
    public static String replaceBlank(String src) {
        String dest = "";
        if (src != null) {
            Pattern pattern = Pattern.compile("\n");
            Matcher matcher = pattern.matcher(src);
            dest = matcher.replaceAll("");
        }
        return dest;
    }


    /**
     * Fills the first empty Biancai slot with the address and records the port-to-address pair in
     * nameandIp; the first client at "51234" lands in BiancaiOne. An empty address or three full
     * slots records nothing.
     */
    public void setIp(String lastip, String name) {
        if (!TextUtils.isEmpty(lastip)) {
            if (TextUtils.isEmpty(PlayConstant.BiancaiOne)) {
                nameandIp.put(name, lastip);
                PlayConstant.BiancaiOne = lastip;
            } else if (TextUtils.isEmpty(PlayConstant.BiancaiTwo)) {
                nameandIp.put(name, lastip);
                PlayConstant.BiancaiTwo = lastip;
            } else if (TextUtils.isEmpty(PlayConstant.BiancaiThree)) {
                nameandIp.put(name, lastip);
                PlayConstant.BiancaiThree = lastip;
            }
        }
    }
}
