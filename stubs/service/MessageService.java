// Stand-in for the mod's relay message service (and its sign-in service and version endpoint): framed AES-GCM packets over TCP, /key, /token and /version over HTTP.
package service;

import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import dev.solrarix.msg_encryption.api.ClientState;
import dev.solrarix.msg_encryption.api.PlayerStatus;
import dev.solrarix.msg_encryption.api.packet.*;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.digest.DigestUtils;

import static java.nio.charset.StandardCharsets.UTF_8;

public class MessageService {

    static final SecureRandom RANDOM = new SecureRandom();
    static KeyPair rsa;
    static List<String> versions;
    static final Map<String, String> tokens = new ConcurrentHashMap<>(); // token -> name
    static final Set<UUID> signedInBefore = ConcurrentHashMap.newKeySet();
    static final List<Client> clients = new CopyOnWriteArrayList<>();
    static final Map<UUID, Client[]> connections = new ConcurrentHashMap<>(); // connection id -> both sides

    public static void main(String[] args) throws Exception {
        int port = 25590, httpPort = 25591, heartbeat = 15;
        String versionsFile = "stubs/service/versions.txt";
        for(int i = 0; i < args.length; i += 2) {
            if(i + 1 >= args.length) throw new IllegalArgumentException("missing value for " + args[i]);
            switch(args[i]) {
                case "--port" -> port = Integer.parseInt(args[i + 1]);
                case "--http-port" -> httpPort = Integer.parseInt(args[i + 1]);
                case "--heartbeat" -> heartbeat = Integer.parseInt(args[i + 1]);
                case "--versions" -> versionsFile = args[i + 1];
                default -> throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        versions = Files.readAllLines(Path.of(versionsFile), UTF_8);
        var generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        rsa = generator.generateKeyPair();

        var host = InetAddress.getByName("127.0.0.1");
        var http = HttpServer.create(new InetSocketAddress(host, httpPort), 0);
        http.createContext("/key", ex -> reply(ex, 200, Base64.getEncoder().encodeToString(rsa.getPublic().getEncoded())));
        http.createContext("/token", ex -> {
            var name = query(ex, "username");
            if(name == null || name.isEmpty()) {
                reply(ex, 400, "missing username");
                return;
            }
            var bytes = new byte[24];
            RANDOM.nextBytes(bytes);
            var token = HexFormat.of().formatHex(bytes);
            tokens.put(token, name);
            reply(ex, 200, token);
        });
        http.createContext("/version", ex -> {
            var version = modVersionFor(query(ex, "minecraft_version"));
            reply(ex, version == null ? 404 : 200, version == null ? "no version listed" : version);
        });
        http.start();
        var server = new ServerSocket(port, 50, host);

        var timer = Executors.newSingleThreadScheduledExecutor();
        timer.scheduleAtFixedRate(() -> {
            for(var client : clients) {
                if(client.uuid == null) continue;
                if(!client.echoed) {
                    client.close(); // the last heartbeat was not echoed
                    continue;
                }
                client.heartbeat = RANDOM.nextLong();
                client.echoed = false;
                client.send(new HeartbeatPacket(client.heartbeat));
            }
        }, heartbeat, heartbeat, TimeUnit.SECONDS);

        System.out.println("[service] listening on 127.0.0.1:" + port + ", http on 127.0.0.1:" + httpPort);
        while(true) {
            var client = new Client(server.accept());
            clients.add(client);
            new Thread(client::run).start();
        }
    }

    static String query(HttpExchange ex, String key) {
        var raw = ex.getRequestURI().getRawQuery();
        if(raw == null) return null;
        for(var part : raw.split("&")) {
            var kv = part.split("=", 2);
            if(kv.length == 2 && kv[0].equals(key)) return URLDecoder.decode(kv[1], UTF_8);
        }
        return null;
    }

    static void reply(HttpExchange ex, int code, String text) throws IOException {
        var body = text.getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(code, body.length);
        try(var out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    // the highest mod version listed for the Minecraft version, or null
    static String modVersionFor(String minecraftVersion) {
        String best = null;
        for(var line : versions) {
            var parts = line.trim().split("\\s+");
            if(parts.length == 2 && parts[0].equals(minecraftVersion) && (best == null || compareVersions(parts[1], best) > 0)) {
                best = parts[1];
            }
        }
        return best;
    }

    static int compareVersions(String a, String b) {
        var pa = a.split("\\.");
        var pb = b.split("\\.");
        for(int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int cmp = Integer.compare(i < pa.length ? Integer.parseInt(pa[i]) : 0, i < pb.length ? Integer.parseInt(pb[i]) : 0);
            if(cmp != 0) return cmp;
        }
        return 0;
    }

    static Client find(byte[] nameHash, byte[] uuidHash) {
        for(var client : clients) {
            if(client.uuid != null && (Arrays.equals(nameHash, client.nameHash) || Arrays.equals(uuidHash, client.uuidHash))) {
                return client;
            }
        }
        return null;
    }

    static class Client {
        final Socket socket;
        SecretKey key;
        DataOutputStream out;
        byte[] nameHash, uuidHash;
        String name;
        volatile UUID uuid; // set once signed in, after the fields above
        volatile ClientState state = ClientState.IN_MENU;
        volatile long heartbeat;
        volatile boolean echoed = true;

        Client(Socket socket) {
            this.socket = socket;
        }

        void run() {
            try(socket) {
                var in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
                var rsaCipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA1AndMGF1Padding");
                rsaCipher.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
                key = new SecretKeySpec(rsaCipher.doFinal(readFrame(in)), "AES");
                var info = JsonParser.parseString(new String(decrypt(readFrame(in)), UTF_8)).getAsJsonObject();
                if(!info.get("op").getAsString().equals("CLIENT_INFO") || !info.getAsJsonObject("data").get("transport_format").getAsString().equals("BINARY_V1")) {
                    throw new IOException("expected CLIENT_INFO with BINARY_V1, got " + info);
                }
                while(true) {
                    handle(Packet.fromBinary(new DataInputStream(new ByteArrayInputStream(decrypt(readFrame(in))))));
                }
            }catch(EOFException | SocketException e) {
                // the client went away or was dropped
            }catch(Exception e) {
                System.out.println("[service] client error: " + e);
            }finally {
                drop();
            }
        }

        static byte[] readFrame(DataInputStream in) throws IOException {
            var frame = new byte[in.readInt()];
            in.readFully(frame);
            return frame;
        }

        byte[] decrypt(byte[] frame) throws Exception {
            var cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, frame, 0, 12));
            return cipher.doFinal(frame, 12, frame.length - 12);
        }

        void send(Packet packet) {
            try {
                var bout = new ByteArrayOutputStream();
                var data = new DataOutputStream(bout);
                data.writeByte(packet.type().id());
                packet.toBinaryData(data);
                var iv = new byte[12];
                RANDOM.nextBytes(iv);
                var cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
                var encrypted = cipher.doFinal(bout.toByteArray());
                synchronized(this) {
                    out.writeInt(iv.length + encrypted.length);
                    out.write(iv);
                    out.write(encrypted);
                    out.flush();
                }
            }catch(Exception e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            }catch(IOException ignored) {
            }
        }

        void handle(Packet packet) throws IOException {
            switch(packet) {
                case AuthRequestPacket p -> {
                    var tokenName = tokens.get(p.token());
                    if(tokenName == null) {
                        send(new AuthFailureResponsePacket());
                        return;
                    }
                    var id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + tokenName).getBytes(UTF_8));
                    name = tokenName;
                    nameHash = DigestUtils.sha1("husername:" + tokenName.toLowerCase());
                    uuidHash = DigestUtils.sha1("huuid:" + id);
                    uuid = id;
                    send(new AuthSuccessResponsePacket(tokenName, id, signedInBefore.add(id)));
                    System.out.println("[service] signed in: " + tokenName + " " + id);
                }
                case ClientStatePacket p -> {
                    state = p.state();
                    System.out.println("[service] " + name + " is " + state);
                }
                case HeartbeatPacket p -> {
                    if(p.unique() == heartbeat) echoed = true;
                }
                case PlayerStatusRequestPacket p -> {
                    PlayerStatus status;
                    if(p.hashedUsername() == null && p.hashedUuid() == null) {
                        status = PlayerStatus.UNAVAILABLE;
                    }else {
                        var match = find(p.hashedUsername(), p.hashedUuid());
                        status = match == null ? PlayerStatus.OFF_GATEWAY : match.state == ClientState.PLAYING ? PlayerStatus.ON_GATEWAY : PlayerStatus.ON_GATEWAY_AWAY;
                    }
                    send(new PlayerStatusResponsePacket(p.requestId(), status));
                }
                case ConnectionCreateRequestPacket p -> {
                    var peer = find(p.hashedUsername(), p.hashedUuid());
                    // A player who is away (in the menu) takes no new connection.
                    if(uuid == null || peer == null || peer == this || peer.state != ClientState.PLAYING) {
                        send(new ConnectionCreateFailureResponsePacket(p.requestId()));
                        return;
                    }
                    var id = UUID.randomUUID();
                    connections.put(id, new Client[] {this, peer});
                    peer.send(new PrepareConnectionPacket(id, name, uuid));
                    send(new PrepareConnectionPacket(id, peer.name, peer.uuid));
                    send(new ConnectionCreateSuccessResponsePacket(p.requestId(), id));
                }
                case ConnectionSendDataPacket p -> relay(p.connectionId(), p.data(), p.includeSelf());
                case ConnectionSendGroupDataPacket p -> {
                    for(var id : p.connectionIds()) relay(id, p.data(), false);
                }
                case ConnectionClosePacket p -> {
                    var ends = connections.get(p.connectionId());
                    if(ends != null && (ends[0] == this || ends[1] == this) && connections.remove(p.connectionId(), ends)) {
                        other(ends).send(new ConnectionClosePacket(p.connectionId()));
                    }
                }
                default -> throw new IOException("unexpected packet " + packet.type());
            }
        }

        Client other(Client[] ends) {
            return ends[0] == this ? ends[1] : ends[0];
        }

        void relay(UUID connectionId, byte[] data, boolean includeSelf) {
            var ends = connections.get(connectionId);
            if(ends == null || (ends[0] != this && ends[1] != this)) return;
            var packet = new ConnectionDataPacket(connectionId, uuid, data);
            other(ends).send(packet);
            if(includeSelf) send(packet);
        }

        void drop() {
            clients.remove(this);
            connections.forEach((id, ends) -> {
                if((ends[0] == this || ends[1] == this) && connections.remove(id, ends)) {
                    other(ends).send(new ConnectionClosePacket(id));
                }
            });
            if(uuid != null) System.out.println("[service] gone: " + name);
        }
    }
}
