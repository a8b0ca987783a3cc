/*
 * Handles WeChat's side of a login for tests: refuse, cancel and approve each answer a request
 * that the app sent toward WeChat. An approved code stays in codes until the token endpoint takes
 * it in exchange(). That endpoint runs on daemon threads, one per tunnelled connection, so openids
 * and codes are shared with the test thread under the instance lock.
 */
package standin;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.google.gson.JsonObject;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for WeChat, a sign-in service that is not rebuilt here: its app on the device and its OAuth token server.
 *
 * The app: {@link #start(Context)} installs the package com.tencent.mm on the Robolectric host with the certificate
 * that WeChat's SDK checks. It answers the login request that the SDK sent to it as its user would, approving as one
 * WeChat user, refusing or cancelling, through the SDK's own channel to the requesting app's WXEntryActivity. Each
 * approval issues a new authorisation code.
 *
 * The token server: GET https://api.weixin.qq.com/sns/oauth2/access_token exchanges a code once for the token fields
 * and the user's openid (one openid per WeChat user); an unknown or used code gets an error answer without openid.
 * It is a TLS endpoint on loopback behind a CONNECT tunnel: start() points the JVM's https.proxyHost/https.proxyPort
 * at the tunnel and makes the JVM trust the endpoint's certificate, so the URL that the code names stays.
 */
public class WeChatStandIn {

    public static final String PACKAGE = "com.tencent.mm";
    private static final String HOST = "api.weixin.qq.com";
    private static final String CERTIFICATE =
            "308202eb30820254a00302010202044d36f7a4300d06092a864886f70d01010505003081b9310b3009060355040613023836" +
            "31123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c" +
            "54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a30380603" +
            "55040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e74204365" +
            "6e7465723110300e0603550403130754656e63656e74301e170d3131303131393134333933325a170d343130313131313433" +
            "3933325a3081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713" +
            "085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e292043" +
            "6f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f752052657365617263" +
            "6820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e7430819f300d06092a" +
            "864886f70d010101050003818d0030818902818100c05f34b231b083fb1323670bfbe7bdab40c0c0a6efc87ef2072a1ff0d6" +
            "0cc67c8edb0d0847f210bea6cbfaa241be70c86daf56be08b723c859e52428a064555d80db448cdcacc1aea2501eba06f8ba" +
            "d12a4fa49d85cacd7abeb68945a5cb5e061629b52e3254c373550ee4e40cb7c8ae6f7a8151ccd8df582d446f39ae0c5e9302" +
            "03010001300d06092a864886f70d0101050500038181009c8d9d7f2f908c42081b4c764c377109a8b2c70582422125ce5458" +
            "42d5f520aea69550b6bd8bfd94e987b75a3077eb04ad341f481aac266e89d3864456e69fba13df018acdc168b9a19dfd7ad9" +
            "d9cc6f6ace57c746515f71234df3a053e33ba93ece5cd0fc15f3e389a3f365588a9fcb439e069d3629cd7732a13fff7b8914" +
            "99";

    private static WeChatStandIn running;

    private final Map<String, String> openids = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private SSLSocketFactory tls;
    private ServerSocket tunnel;

    /**
     * Installs WeChat's app on this host; starts the token server once per JVM and points HTTPS traffic at it.
     */
    public static synchronized WeChatStandIn start(Context app) throws Exception {
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = PACKAGE;
        wechat.signatures = new Signature[]{new Signature(CERTIFICATE)};
        shadowOf(app.getPackageManager()).installPackage(wechat);
        if (running == null) {
            WeChatStandIn weChat = new WeChatStandIn();
            HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName(HOST).build();
            weChat.tls = new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory();
            KeyStore trusted = KeyStore.getInstance("PKCS12");
            trusted.load(null, null);
            trusted.setCertificateEntry(HOST, certificate.certificate());
            File store = File.createTempFile("wechat-standin", ".p12");
            store.deleteOnExit();
            try (OutputStream out = new FileOutputStream(store)) {
                trusted.store(out, "wechat".toCharArray());
            }
            System.setProperty("javax.net.ssl.trustStore", store.getPath());
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            System.setProperty("javax.net.ssl.trustStorePassword", "wechat");
            weChat.tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            Thread accept = new Thread(weChat::accept, "WeChat stand-in");
            accept.setDaemon(true);
            accept.start();
            running = weChat;
        }
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(running.tunnel.getLocalPort()));
        return running;
    }

    /** The openid that the token server gives for this WeChat user. */
    public synchronized String openid(String user) {
        return openids.computeIfAbsent(user, u -> "o" + new BigInteger(130, random).toString(32));
    }

    /** The user approves the login request: a new code for this user. Returns the intent that reaches the app. */
    public Intent approve(Context app, Intent request, String user) {
        String code = new BigInteger(80, random).toString(32);
        synchronized (this) {
            codes.put(code, user);
            openid(user);
        }
        return answer(app, request, BaseResp.ErrCode.ERR_OK, code);
    }

    public Intent refuse(Context app, Intent request) {
        return answer(app, request, BaseResp.ErrCode.ERR_AUTH_DENIED, null);
    }

    public Intent cancel(Context app, Intent request) {
        return answer(app, request, BaseResp.ErrCode.ERR_USER_CANCEL, null);
    }

    /** Sends the answer to the requesting app's WXEntryActivity by the SDK's channel, as from WeChat's app. */
    private Intent answer(Context app, Intent request, int errCode, String code) {
        if (!PACKAGE.equals(request.getComponent().getPackageName())) {
            throw new IllegalArgumentException("not a request to WeChat: " + request);
        }
        // Unlike WeChat's app, no confirmation screen is shown, and the requesting app's appid and
        // signature are never checked before answering.
        SendAuth.Req req = new SendAuth.Req(request.getExtras());
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        resp.state = req.state;
        resp.transaction = req.transaction;
        String caller = request.getStringExtra(ConstantsAPI.APP_PACKAGE);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = caller;
        args.targetClassName = caller + ".wxapi.WXEntryActivity";
        args.bundle = new Bundle();
        resp.toBundle(args.bundle);
        MMessageActV2.send(new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return PACKAGE;
            }
        }, args);
        // Under Robolectric the SDK's activity start is only recorded. The answer is therefore
        // taken back from that record and returned for the test to deliver, instead of WeChat's
        // app opening the entry screen itself.
        Intent delivered = shadowOf((android.app.Application) app.getApplicationContext()).getNextStartedActivity();
        delivered.putExtra(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        return delivered;
    }

    private void accept() {
        while (true) {
            try {
                Socket client = tunnel.accept();
                Thread connection = new Thread(() -> connect(client), "WeChat stand-in connection");
                connection.setDaemon(true);
                connection.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** The proxy's side: a CONNECT to WeChat's API host is answered by the TLS endpoint on the same socket. */
    private void connect(Socket client) {
        try (Socket socket = client) {
            String[] line = head(socket.getInputStream()).split(" ");
            OutputStream out = socket.getOutputStream();
            if (line.length < 2 || !"CONNECT".equals(line[0]) || !(HOST + ":443").equals(line[1])) {
                out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            try (SSLSocket secure = (SSLSocket) tls.createSocket(socket, HOST, 443, true)) {
                secure.setUseClientMode(false);
                serve(secure);
            }
        } catch (IOException e) {
            // the app dropped the connection
        }
    }

    private void serve(SSLSocket secure) throws IOException {
        String[] line = head(secure.getInputStream()).split(" ");
        URI uri = URI.create(line.length > 1 ? line[1] : "/");
        int status = 200;
        String body;
        if ("GET".equals(line[0]) && "/sns/oauth2/access_token".equals(uri.getPath())) {
            body = exchange(query(uri.getRawQuery()));
        } else {
            status = 404;
            body = "{\"errcode\":404,\"errmsg\":\"not found\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        OutputStream out = secure.getOutputStream();
        out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Not Found") + "\r\n"
                + "Content-Type: application/json; charset=utf-8\r\nContent-Length: " + bytes.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(bytes);
        out.flush();
    }

    /** Exchanges an issued, unused code for the token fields and its user's openid. */
    private synchronized String exchange(Map<String, String> query) {
        String user = "authorization_code".equals(query.get("grant_type")) ? codes.remove(query.get("code")) : null;
        JsonObject answer = new JsonObject();
        if (user == null) {
            answer.addProperty("errcode", 40029);
            answer.addProperty("errmsg", "invalid code");
        } else {
            answer.addProperty("access_token", new BigInteger(160, random).toString(32));
            answer.addProperty("expires_in", 7200);
            answer.addProperty("refresh_token", new BigInteger(160, random).toString(32));
            answer.addProperty("openid", openid(user));
            answer.addProperty("scope", "snsapi_userinfo");
        }
        return answer.toString();
    }

    /** Reads a request's head byte by byte, so that nothing after it is taken from the stream; returns its first line. */
    private static String head(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            head.write(b);
            String read = head.toString("ISO-8859-1");
            if (read.endsWith("\r\n\r\n")) {
                return read.substring(0, read.indexOf("\r\n"));
            }
        }
        throw new IOException("connection closed");
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }
}
