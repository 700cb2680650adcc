// Stand-in for the app's update server (the real one can't be had here), JDK only. From a folder of
// H5 files it builds a real pak: the APBNDL bundle, AES-256-GCM with the app's pak key, an RSA-PSS
// (SHA-256) signature over the ciphertext with stand-in-key.pem (whose public half the app holds),
// and the SHA-256 of the plaintext. It serves on loopback:
//   GET /pak/latest  -> {"version", "sha256" (of the pak file), "url"}
//   GET /pak/app.pak -> the pak
//   GET /app/latest  -> {"versionName", "url"}
// Start (from the project's root):
//   java stubs/update-server/updateserver/UpdateServer.java <h5-folder> <pakVersion> <appVersion> <apkUrl> [port]
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.PSSParameterSpec;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class UpdateServer {
    /** The app's pak key (res/values/update.xml, pak_aes_key). */
    public static final String AES_KEY = "HzYuz3rtExBkn/7sNce1GOZoBJZwTjw0bOTZavM1T/k=";
    public static final int PORT = 18787;

    public volatile byte[] pak;
    public volatile String pakVersion;
    public volatile String appVersion;
    public volatile String apkUrl;
    public volatile int pakDownloads;
    private final HttpServer http;

    public UpdateServer(int port, byte[] pak, String pakVersion, String appVersion, String apkUrl) throws IOException {
        this.pak = pak;
        this.pakVersion = pakVersion;
        this.appVersion = appVersion;
        this.apkUrl = apkUrl;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        String base = "http://127.0.0.1:" + port;
        http.createContext("/pak/latest", ex -> send(ex, ("{\"version\":\"" + this.pakVersion + "\",\"sha256\":\""
                + HexFormat.of().formatHex(sha256(this.pak)) + "\",\"url\":\"" + base + "/pak/app.pak\"}").getBytes(StandardCharsets.UTF_8)));
        http.createContext("/pak/app.pak", ex -> { pakDownloads++; send(ex, this.pak); });
        http.createContext("/app/latest", ex -> send(ex, ("{\"versionName\":\"" + this.appVersion + "\",\"url\":\""
                + this.apkUrl + "\"}").getBytes(StandardCharsets.UTF_8)));
        http.start();
    }

    public void stop() { http.stop(0); }

    private static void send(HttpExchange ex, byte[] body) throws IOException {
        ex.sendResponseHeaders(200, body.length);
        try (var out = ex.getResponseBody()) { out.write(body); }
    }

    static byte[] sha256(byte[] data) {
        try { return MessageDigest.getInstance("SHA-256").digest(data); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** The folder's files as an APBNDL bundle: count, then per file its path and content, big-endian lengths. */
    public static byte[] bundle(Path dir) throws IOException {
        List<Path> files;
        try (Stream<Path> walk = Files.walk(dir)) { files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList()); }
        var buf = new ByteArrayOutputStream();
        var out = new DataOutputStream(buf);
        out.write("APBNDL".getBytes(StandardCharsets.US_ASCII));
        out.write(new byte[] {1, 0});
        out.writeInt(files.size());
        for (Path f : files) {
            byte[] path = dir.relativize(f).toString().replace('\\', '/').getBytes(StandardCharsets.UTF_8);
            byte[] content = Files.readAllBytes(f);
            out.writeShort(path.length);
            out.write(path);
            out.writeInt(content.length);
            out.write(content);
        }
        return buf.toByteArray();
    }

    /** APAK, 1, nonce, ciphertext (with its GCM tag), RSA-PSS signature over the ciphertext, SHA-256 of the plaintext. */
    public static byte[] pak(byte[] plain, byte[] aesKey, PrivateKey signer) throws Exception {
        byte[] nonce = new byte[12];
        new SecureRandom().nextBytes(nonce);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new GCMParameterSpec(128, nonce));
        byte[] ciphertext = cipher.doFinal(plain);
        Signature sig = Signature.getInstance("RSASSA-PSS");
        sig.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
        sig.initSign(signer);
        sig.update(ciphertext);
        byte[] signature = sig.sign();
        var buf = new ByteArrayOutputStream();
        var out = new DataOutputStream(buf);
        out.write("APAK".getBytes(StandardCharsets.US_ASCII));
        out.write(1);
        out.write(nonce);
        out.writeInt(ciphertext.length);
        out.write(ciphertext);
        out.writeShort(signature.length);
        out.write(signature);
        out.write(sha256(plain));
        return buf.toByteArray();
    }

    /** stand-in-key.pem beside this file (PKCS#8). */
    public static PrivateKey privateKey() throws Exception {
        String pem = Files.readString(Path.of("stubs/update-server/stand-in-key.pem"))
                .replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 4 ? Integer.parseInt(args[4]) : PORT;
        byte[] pak = pak(bundle(Path.of(args[0])), Base64.getDecoder().decode(AES_KEY), privateKey());
        new UpdateServer(port, pak, args[1], args[2], args[3]);
        System.out.println("update server on http://127.0.0.1:" + port + " (pak " + args[1] + ", app " + args[2] + ")");
    }
}
