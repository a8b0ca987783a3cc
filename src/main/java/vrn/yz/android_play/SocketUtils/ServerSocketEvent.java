/*
 * Runs a TCP server on port 8000 that accepts any number of clients and broadcasts text to all of
 * them. It passes every message the clients send to the registered SocketListener objects. init()
 * binds and then accepts on one thread, starting a ServerThread per client that reads bytes and
 * reports each message ended by '_'. sendtoClien() appends a zero byte and writes to every socket
 * in clientSockets on a new thread, the framing ClientSocketEvent reads.
 */
package vrn.yz.android_play.SocketUtils;

import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import vrn.yz.android_play.Constant.PlayConstant;
import vrn.yz.android_play.Utils.GetIpAddress;
import vrn.yz.android_play.Utils.LogUtil;

public class ServerSocketEvent {

    /**
     * Static, so every listener is shared through the class; with the singleton this is the same
     * list either way.
     */
    static List<SocketListener> listeners = new ArrayList<>();

    public static ServerSocketEvent getInstance() {
        synchronized (ServerSocketEvent.class) {
            if (serverSocketevent == null) {
                serverSocketevent = new ServerSocketEvent();
            }
            return serverSocketevent;
        }
    }

    private ServerSocket serverSocket;
    private static ServerSocketEvent serverSocketevent;

    private ServerSocketEvent() {
    }

    /**
     * One buffer shared by every ServerThread; each '_' hands its whole content to the listeners
     * and empties it.
     */
    private StringBuffer stringBuffer = new StringBuffer();
    // The connected clients, which sendtoClien writes to.
    private List<Socket> clientSockets = new CopyOnWriteArrayList<>();

    /**
     * A bind failure reports createResult(false, ...) and ends the thread. On success
     * PlayConstant.isServer is set, GetIpAddress.getLocalIpAddress receives the socket, and
     * listeners get createResult(true) with GetIpAddress.IP and PORT.
     */
    public void init() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();

                try {
                    serverSocket = new ServerSocket(8000);
                    PlayConstant.isServer = true;
                } catch (IOException e) {
                    e.printStackTrace();
                    for (SocketListener listener : listeners) {
                        listener.createResult(false, GetIpAddress.IP, "" + GetIpAddress.PORT);
                    }
                    return;
                }
                //获取服务端ip地址
                GetIpAddress.getLocalIpAddress(serverSocket);

                for (SocketListener listener : listeners) {

                    listener.createResult(true, GetIpAddress.IP, "" + GetIpAddress.PORT);
                }


                // The loop has no exit condition; each accepted socket joins clientSockets before
                // its reader starts, so broadcasts reach it from then on.
                while (true) {
                    LogUtil.e("ServerSocket", "while true");

                    Socket socket = null;
                    InputStream inputStream = null;
                    try {
                        socket = serverSocket.accept();
                        inputStream = socket.getInputStream();
                        clientSockets.add(socket);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    new ServerThread(socket, inputStream).start();
                }
            }
        };

        thread.start();
    }

    /**
     * An empty message reports createResult(false, PlayConstant.LastIp, "404.404") instead of
     * sending. Otherwise "abc" goes out as "abc" plus a zero byte in the platform default charset;
     * a failed write to one client is logged, and the remaining clients are still written to.
     */
    public void sendtoClien(String data) {

        if (TextUtils.isEmpty(data)) {

            for (SocketListener listener : listeners) {
                listener.createResult(false, PlayConstant.LastIp, "404.404");
            }
            return;
        } else {
            data = data + '\0';
        }
        String finalData = data;
        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();
                for (Socket socket : clientSockets) {
                    try {
                        LogUtil.e("sendtoclient", "senddata");
                        OutputStream outputStream = socket.getOutputStream();

                        outputStream.write(finalData.getBytes());

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        thread.start();


    }

    /**
     * Reads up to 20 bytes at a time and ends a message at each '_', the marker
     * ClientSocketEvent.send() appends; the bytes "ab_cd_" yield "ab" and then "cd".
     */
    class ServerThread extends Thread {


        private Socket socket;
        private InputStream inputStream;

        public ServerThread(Socket socket, InputStream inputStream) {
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

                        if (bytes[i] == '_') {//接收结束标识
                            for (SocketListener listener : listeners) {
                                listener.getClientMsg(stringBuffer.toString());
                            }
                            clearStringBuffer();
                        } else {
                            stringBuffer.append((char) bytes[i]);
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                clientSockets.remove(socket);
                try {
                    inputStream.close();
                    socket.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }

        }
    }

    public void clearStringBuffer() {
        stringBuffer.setLength(0);
    }

    public interface SocketListener {
        void createResult(Boolean isSuccess, String ip, String port);

        void getClientMsg(String msg);
    }

    public void addListener(SocketListener listener) {
        listeners.add(listener);
    }

    public void removeListener(SocketListener listener) {
        listeners.remove(listener);
    }
}
