package vrn.yz.android_play.SocketUtils;

import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import vrn.yz.android_play.Constant.PlayConstant;
import vrn.yz.android_play.Utils.GetIpAddress;
import vrn.yz.android_play.Utils.LogUtil;

public class ServerSocketEvent {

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

    private StringBuffer stringBuffer = new StringBuffer();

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
                }
                //获取服务端ip地址
                GetIpAddress.getLocalIpAddress(serverSocket);

                for (SocketListener listener : listeners) {

                    listener.createResult(true, GetIpAddress.IP, "" + GetIpAddress.PORT);
                }


                while (true) {
                    LogUtil.e("ServerSocket", "while true");

                    Socket socket = null;
                    InputStream inputStream = null;
                    try {
                        socket = serverSocket.accept();
                        inputStream = socket.getInputStream();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    new ServerThread(socket, inputStream).start();
                }
            }
        };

        thread.start();
    }

    public void sendtoClien(String data) {

        if (TextUtils.isEmpty(data)) {

            for (SocketListener listener : listeners) {
                listener.createResult(false, PlayConstant.LastIp, "404.404");
            }
        } else {
            data = data + '\0';
        }
        String finalData = data;
        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    LogUtil.e("sendtoclient", "senddata");
                    OutputStream outputStream = serverSocket.accept().getOutputStream();

                    outputStream.write(finalData.getBytes());

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();


    }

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
                boolean isString = false;
                while ((len = inputStream.read(bytes)) != -1) {
                    for (int i = 0; i < len; i++) {

                        if (bytes[i] == '_') {//接收结束标识
                            isString = true;
                            break;
                        }
                        stringBuffer.append((char) bytes[i]);
                    }

                    if (isString) {
                        for (SocketListener listener : listeners) {
                            listener.getClientMsg(stringBuffer.toString());
                            setStringBuffer();
                        }
                    }
                }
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

    public void setStringBuffer() {
        stringBuffer.setLength(0);
    }

    public interface SocketListener {
        void createResult(Boolean isSuccess, String createName, String server_ip);

        void getClientMsg(String msg);
    }

    public void addListener(SocketListener listener) {
        listeners.add(listener);
    }

    public void removeListener(SocketListener listener) {
        listeners.remove(listener);
    }
}
