/*
 * Connects to a server on port 8000 at a given address and exchanges framed text with it,
 * reporting to the registered SocketClientListener objects. init() opens the socket on a new
 * thread and starts a ClientThread, which collects incoming bytes in the shared stringBuffer until
 * a zero byte ends a message. send() appends '_' as its end marker and writes on a fresh thread,
 * which matches the framing ServerSocketEvent reads. Failures and closing are reported as listener
 * codes such as "303.303", "404.404" and "000.000".
 */
package vrn.yz.android_play.SocketUtils;

import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import vrn.yz.android_play.Constant.PlayConstant;
import vrn.yz.android_play.Utils.LogUtil;

public class ClientSocketEvent {

    private static ClientSocketEvent clientSocketEvent;
    private Socket clientSocket;
    /**
     * Read from background threads, so listener callbacks run on those threads rather than the
     * caller's.
     */
    List<SocketClientListener> listeners = new ArrayList<>();

    private ClientSocketEvent() {
    }

    /**
     * Lazily creates the single instance under the class lock; nothing resets it.
     */
    public static ClientSocketEvent getInstance() {
        synchronized (ClientSocketEvent.class) {
            if (clientSocketEvent == null) {
                clientSocketEvent = new ClientSocketEvent();
            }
            return clientSocketEvent;
        }
    }

    /**
     * An empty address reports "303.303" at once without starting a thread; a failed connect
     * reports the same code from the worker thread. On success PlayConstant.isClient is set and
     * listeners get lineResult.
     */
    public void init(String ip) {
        if (TextUtils.isEmpty(ip)) {
            for (SocketClientListener errorListener : listeners) {
                errorListener.crreateError("303.303");
            }
            return;
        }

        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    clientSocket = new Socket(ip, 8000);
                    if (clientSocket != null) {
                        InputStream inputStream = clientSocket.getInputStream();
                        // The reader starts before listeners hear of the connection, so a server
                        // message can reach getServerlisten before lineResult.
                        new ClientThread(clientSocket, inputStream).start();
                        PlayConstant.isClient = true;
                        for (SocketClientListener listener : listeners) {
                            listener.lineResult("连接成功");
                        }
                        LogUtil.e("ClienSocket", "while true");
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    for (SocketClientListener errorListener : listeners) {
                        errorListener.crreateError("303.303");
                    }
                }

            }
        };
        thread.start();
    }

    /**
     * Holds the message being read; it keeps partial text across reads and is emptied after each
     * zero byte.
     */
    private StringBuffer stringBuffer = new StringBuffer();

    public void clearStringBuffer() {
        stringBuffer.setLength(0);
    }

    /**
     * Does nothing when there is no socket or it never connected, and an empty message reports
     * "404.404". Otherwise "abc" is written as "abc_" in the platform default charset on its own
     * thread.
     */
    public void send(String data) {
        if (clientSocket != null) {
            LogUtil.e("sss1", clientSocket.getRemoteSocketAddress() + "ssssisconnect" + clientSocket.isConnected());
        }
        if (clientSocket != null) {
            if (clientSocket.isConnected()) {
                LogUtil.e("sss2", clientSocket.getRemoteSocketAddress() + "ssssisconnect" + clientSocket.isConnected());
                if (TextUtils.isEmpty(data)) {
                    for (SocketClientListener errorListener : listeners) {

                        errorListener.crreateError("404.404");
                    }
                    return;
                } else {
                    data = data + '_';
                }
                String finalData = data;
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        try {
                            OutputStream outputStream = clientSocket.getOutputStream();

                            outputStream.write(finalData.getBytes());
                            LogUtil.e("sss3", clientSocket.getRemoteSocketAddress() + "ssssisconnect" + clientSocket.isConnected());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                };
                thread.start();
            }
        }
    }

    /**
     * True only while the socket has connected and has not been closed locally.
     */
    public boolean getClientStatus() {
        if (clientSocket != null) {
            if (clientSocket.isConnected() && !clientSocket.isClosed()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads up to 20 bytes at a time, so one message may span several reads and one read may end
     * several messages.
     */
    class ClientThread extends Thread {

        private Socket socket;
        private InputStream inputStream;

        public ClientThread(Socket socket, InputStream inputStream) {
            this.socket = socket;
            this.inputStream = inputStream;
        }

        @Override
        public void run() {
            byte[] bytes = new byte[20];
            int len;

            try {
                while ((len = inputStream.read(bytes)) != -1) {
                    for (int i = 0; i < len; i++) {
                        // A zero byte ends a message; ServerSocketEvent.sendtoClien appends
                        // exactly that terminator.
                        if (bytes[i] == 0) {
                            for (SocketClientListener listener : listeners) {
                                listener.getServerlisten(stringBuffer.toString());
                            }
                            clearStringBuffer();
                        } else {
                            // Each byte is cast to a char by itself, so only single-byte
                            // characters arrive unchanged; a multi-byte UTF-8 character becomes
                            // several chars.
                            stringBuffer.append((char) bytes[i]);
                        }
                    }

                }
                // The server has closed the connection.
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
                try {
                    inputStream.close();
                    socket.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }


    /**
     * Listeners get "000.000" after a normal close or when there is no socket, and "555.555" if
     * closing throws.
     */
    public void close() {
        try {
            if (clientSocket != null) {
                clientSocket.close();
            }
            for (SocketClientListener listener : listeners) {
                listener.close("000.000");
            }

        } catch (IOException e) {
            e.printStackTrace();
            for (SocketClientListener listener : listeners) {
                listener.close("555.555");
            }
        }
    }


    public interface SocketClientListener {
        void crreateError(String errorCode);

        void lineResult(String event);

        void getServerlisten(String serverMsg);

        void close(String closeStatus);
    }

    public void addListener(SocketClientListener listener) {
        listeners.add(listener);
    }

    public void removeListener(SocketClientListener listener) {
        listeners.remove(listener);
    }

}
