/*
 * Runs the client side of an encrypted link to the message server and tracks the direct and group
 * connections that pass over it. handleOpen sends a fresh AES session key wrapped with the
 * server's RSA key, then a CLIENT_INFO JSON message and an auth request, all on the socket given
 * earlier by setSocket. After that, every frame is a length-prefixed AES-GCM message that
 * handleData decrypts and handlePacket dispatches. Request/response pairs are matched through
 * callbacks keyed by a shared request counter. Closing clears all session state and may start a
 * delayed reconnect on a new instance.
 */
package dev.solrarix.msg_encryption;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import dev.solrarix.msg_encryption.api.ClientState;
import dev.solrarix.msg_encryption.api.DirectConnection;
import dev.solrarix.msg_encryption.api.DirectConnectionPurpose;
import dev.solrarix.msg_encryption.api.DirectConnectionState;
import dev.solrarix.msg_encryption.api.GroupConnection;
import dev.solrarix.msg_encryption.api.IMessageHandler;
import dev.solrarix.msg_encryption.api.MsgEncryptionAPI;
import dev.solrarix.msg_encryption.api.Participant;
import dev.solrarix.msg_encryption.api.PeerTransportFormat;
import dev.solrarix.msg_encryption.api.PendingGroupConnection;
import dev.solrarix.msg_encryption.api.PendingGroupConnectionData;
import dev.solrarix.msg_encryption.api.PendingGroupKey;
import dev.solrarix.msg_encryption.api.PlayerStatus;
import dev.solrarix.msg_encryption.api.TransportFormat;
import dev.solrarix.msg_encryption.api.packet.AuthFailureResponsePacket;
import dev.solrarix.msg_encryption.api.packet.AuthRequestPacket;
import dev.solrarix.msg_encryption.api.packet.AuthSuccessResponsePacket;
import dev.solrarix.msg_encryption.api.packet.ClientStatePacket;
import dev.solrarix.msg_encryption.api.packet.ConnectionClosePacket;
import dev.solrarix.msg_encryption.api.packet.ConnectionCreateFailureResponsePacket;
import dev.solrarix.msg_encryption.api.packet.ConnectionCreateRequestPacket;
import dev.solrarix.msg_encryption.api.packet.ConnectionCreateSuccessResponsePacket;
import dev.solrarix.msg_encryption.api.packet.ConnectionDataPacket;
import dev.solrarix.msg_encryption.api.packet.ConnectionSendDataPacket;
import dev.solrarix.msg_encryption.api.packet.ConnectionSendGroupDataPacket;
import dev.solrarix.msg_encryption.api.packet.HeartbeatPacket;
import dev.solrarix.msg_encryption.api.packet.Packet;
import dev.solrarix.msg_encryption.api.packet.PlayerStatusRequestPacket;
import dev.solrarix.msg_encryption.api.packet.PlayerStatusResponsePacket;
import dev.solrarix.msg_encryption.api.packet.PrepareConnectionPacket;
import dev.solrarix.msg_encryption.stats.ConnectionStats;
import dev.solrarix.msg_encryption.stats.MessageHandlerStats;

import io.netty.util.collection.IntObjectHashMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import net.minecraft.class_155;
import net.minecraft.class_2561;
import net.minecraft.class_310;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * One instance serves one server session: isClosed is never reset, so a reconnect always builds a
 * new MessageHandler instead of reusing this one.
 */
public class MessageHandler implements IMessageHandler {

    /**
     * Used only to serialize the CLIENT_INFO message; all later traffic goes through the binary
     * packet encoding.
     */
    private static final Gson GSON = new Gson();

    /**
     * Both are set by setSocket and must be present before handleOpen, because sendData writes
     * straight to output.
     */
    private Socket socket;
    private DataOutputStream output;
    /**
     * Sent to the server in CLIENT_INFO, and after a successful auth it makes handleAuthenticated
     * show the "success_reconnecting" notice.
     */
    private boolean isReconnecting;

    public MessageHandler() {
        this(false);
    }

    public MessageHandler(boolean isReconnecting) {
        this.isReconnecting = isReconnecting;
    }

    /**
     * Encrypted counters count whole frames, including the 4-byte length prefix, the 12-byte IV
     * and the 16-byte GCM tag. Decrypted counters count plaintext only. For example, a 100-byte
     * packet adds 100 to totalDecryptedSentBytes and 4 + 12 + 100 + 16 = 132 to
     * totalEncryptedSentBytes. The RSA key frame counts only as encrypted.
     */
    private int totalEncryptedSentBytes = 0;
    private int totalEncryptedRecvBytes = 0;
    private int totalDecryptedSentBytes = 0;
    private int totalDecryptedRecvBytes = 0;

    /**
     * Builds a point-in-time snapshot: each current direct and group connection is mapped to its
     * own getStats result, and the four byte counters are added.
     */
    @Override
    public MessageHandlerStats getStats() {
        HashMap<DirectConnection, ConnectionStats> connectionStats = new HashMap<>();
        connections.forEach(it -> connectionStats.put(it, it.getStats()));
        HashMap<GroupConnection, ConnectionStats> groupStats = new HashMap<>();
        groups.forEach(it -> groupStats.put(it, it.getStats()));
        return new MessageHandlerStats(System.currentTimeMillis(), totalEncryptedSentBytes, totalEncryptedRecvBytes, totalDecryptedSentBytes, totalDecryptedRecvBytes, connectionStats, groupStats);
    }

    /**
     * Writes one frame as a big-endian 4-byte length followed by the payload. A write failure
     * closes the session with reconnect and a notification.
     */
    private void sendData(byte[] data) {
        try {
            output.writeInt(data.length);
            output.write(data);
            totalEncryptedSentBytes += data.length + 4;
            output.flush();
        }catch(IOException e) {
            MsgEncryptionMod.LOGGER.error("Failed to send raw data", e);
            close( true, true);
        }
    }

    /**
     * Drops the data silently while no session key exists, so nothing encrypted can go out before
     * handleOpen. A new random 12-byte IV is drawn for every message, because reusing an IV under
     * the same GCM key would break its confidentiality.
     */
    private void sendEncryptedData(byte[] data) {
        if(secretKey == null) return;
        var ivBytes = new byte[12];
        new SecureRandom().nextBytes(ivBytes);
        var gcmSpec = new GCMParameterSpec(128, ivBytes);
        try {
            var cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, gcmSpec);
            var encrypted = cipher.doFinal(data);
            totalDecryptedSentBytes += data.length;

            // the IV is sent in front of the ciphertext
            var send = new byte[encrypted.length + ivBytes.length];
            System.arraycopy(ivBytes, 0, send, 0, ivBytes.length);
            System.arraycopy(encrypted, 0, send, ivBytes.length, encrypted.length);
            sendData(send);
        }catch(NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException |
               IllegalBlockSizeException | BadPaddingException e) {
            MsgEncryptionMod.LOGGER.error("Failed to send encrypted data", e);
            close(true, true);
        }
    }

    /**
     * The plaintext of a packet is one type-id byte followed by the packet's own binary body. An
     * IOException while encoding is rethrown unchecked instead of closing the session.
     */
    private void sendPacket(Packet packet) {
        var bout = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bout)) {
            out.writeByte(packet.type().id());
            packet.toBinaryData(out);
        } catch(IOException e) {
            throw new RuntimeException(e);
        }
        sendEncryptedData(bout.toByteArray());
    }

    /**
     * Maps a request id to the callback that handlePacket runs when the matching response arrives;
     * the entry is removed at that point. On close, every callback still stored is called with
     * null.
     */
    private final IntObjectHashMap<Consumer<Packet>> responseCallbacks = new IntObjectHashMap<>();
    /**
     * One counter supplies ids for both status and connection-create requests, so ids from the two
     * kinds never collide in responseCallbacks.
     */
    private int seq = 0;

    /**
     * Without a session key the callback gets null at once. A null response delivered on close
     * maps to UNAVAILABLE instead. The callback is registered before the packet goes out, so it is
     * already in place when the response is dispatched.
     */
    private void sendPacket(PlayerStatusRequestPacket packet, Consumer<PlayerStatus> responseCallback) {
        if(secretKey == null) {
            responseCallback.accept(null);
            return;
        }
        responseCallbacks.put(packet.requestId(), (rp) -> {
            if(rp == null) {
                responseCallback.accept(PlayerStatus.UNAVAILABLE);
                return;
            }
            if (rp instanceof PlayerStatusResponsePacket p) {
                responseCallback.accept(p.status());
            }else {
                // Thrown inside handlePacket, this ends up in handleData's catch and closes the
                // session with reconnect. During handleClose the exception is swallowed.
                throw new RuntimeException("unexpected packet: " + rp);
            }
        });
        sendPacket(packet);
    }

    /**
     * Both a failure packet and the null delivered on close run failureCallback. Only a success
     * response passes on the new connection id.
     */
    private void sendPacket(ConnectionCreateRequestPacket packet, Runnable failureCallback, Consumer<UUID> successCallback) {
        if(secretKey == null) {
            failureCallback.run();
            return;
        }
        responseCallbacks.put(packet.requestId(), (rp) -> {
            if(rp == null || rp instanceof ConnectionCreateFailureResponsePacket) {
                failureCallback.run();
                return;
            }
            if (rp instanceof ConnectionCreateSuccessResponsePacket p) {
                successCallback.accept(p.connectionId());
            }else {
                throw new RuntimeException("unexpected packet: " + rp);
            }
        });
        sendPacket(packet);
    }

    @Override
    public void setSocket(Socket socket, DataOutputStream output) {
        this.socket = socket;
        this.output = output;
    }

    /**
     * One AES-256 key serves both directions of the session. It stays null until handleOpen, which
     * makes encrypted sends no-ops and makes the request helpers fail at once.
     */
    private SecretKey secretKey;

    private SecretKey generateAesKey() {
        try {
            var keyGenerator = KeyGenerator.getInstance("AES");
            keyGenerator.init(256);
            return keyGenerator.generateKey();
        } catch(NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The steps must run in this order. The server can read nothing encrypted until it has the
     * RSA-wrapped key, and CLIENT_INFO has to precede the auth request. A missing server key or an
     * RSA failure closes without reconnect. A missing auth token closes quietly after its own
     * notice.
     */
    @Override
    public void handleOpen() {
        var serverKey = MsgEncryptionAPI.getServerPublicKey();
        if(serverKey == null) {
            close(false, true);
            return;
        }
        secretKey = generateAesKey();

        try {
            var encryptCipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA1AndMGF1Padding");
            encryptCipher.init(Cipher.ENCRYPT_MODE, serverKey);
            // This is the only frame sent unencrypted: the raw AES key bytes, wrapped with
            // RSA-OAEP (SHA-1, MGF1) under the server's public key.
            sendData(encryptCipher.doFinal(secretKey.getEncoded()));
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException |
                 BadPaddingException e) {
            MsgEncryptionMod.LOGGER.error("Failed to generate AES key", e);
            close( false, true);
            return;
        }

        var initData = new JsonObject();
        initData.addProperty("mod_version", "2.1.0");
        initData.addProperty("minecraft_version", class_155.method_16673().comp_4025());
        initData.addProperty("host", "messages.example");
        initData.addProperty("is_reconnecting", isReconnecting);
        initData.addProperty("transport_format", TransportFormat.BINARY_V1.name());

        var initBase = new JsonObject();
        initBase.addProperty("op", "CLIENT_INFO");
        initBase.add("data", initData);

        // Sent as raw JSON bytes through sendEncryptedData, not through sendPacket, so this
        // message carries no type-id byte.
        sendEncryptedData(GSON.toJson(initBase).getBytes(StandardCharsets.UTF_8));

        var token = MsgEncryptionAPI.getAuthToken();
        if(token == null) {
            MsgEncryptionMod.LOGGER.error("Failed to get an authentication token");
            NotificationHandler.showTranslatableNotification("failed_get_auth_token");
            close(false, false);
            return;
        }

        sendPacket(new AuthRequestPacket(token));
    }

    /**
     * data is one frame payload whose length prefix was already read by the caller, which is why 4
     * is added to the counter. A GCM tag mismatch surfaces as a BadPaddingException subclass. A
     * frame shorter than 12 bytes makes arraycopy throw. A failure in packet handling is a
     * RuntimeException or IOException. Each of these closes the session with reconnect.
     */
    @Override
    public void handleData(byte[] data) {
        totalEncryptedRecvBytes += data.length + 4;
        var iv = new byte[12];
        System.arraycopy(data, 0, iv, 0, 12);
        var gcmSpec = new GCMParameterSpec(128, iv);
        try {
            var cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey, gcmSpec);

            var input = new byte[data.length - 12];
            System.arraycopy(data, 12, input, 0, input.length);

            var decrypted = cipher.doFinal(input);
            totalDecryptedRecvBytes += decrypted.length;
            handlePacket(Packet.fromBinary(new DataInputStream(new ByteArrayInputStream(decrypted))));
        } catch(NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException |
                IllegalBlockSizeException | BadPaddingException e) {
            MsgEncryptionMod.LOGGER.error("Failed to decrypt encrypted data", e);
            close( true, true);
        } catch(RuntimeException | IOException e) {
            MsgEncryptionMod.LOGGER.error("Failed to handle data", e);
            close( true, true);
        }
    }

    /**
     * connections holds the direct connections the server has announced. groups holds completed
     * groups, and pendingGroups holds groups still collecting members' keys until checkGroupReady
     * moves them into groups.
     */
    private final ArrayList<DirectConnection> connections = new ArrayList<>();
    private final ArrayList<GroupConnection> groups = new ArrayList<>();
    private final ArrayList<PendingGroupConnection> pendingGroups = new ArrayList<>();

    /**
     * Null until AuthSuccessResponsePacket. handleClose checks it, and the group code uses it to
     * skip itself and to order peers.
     */
    private UUID authenticatedUUID;

    /**
     * A RuntimeException thrown here, including the one for an unknown packet type, reaches
     * handleData and closes the session with reconnect.
     */
    private void handlePacket(Packet packet) {
        switch(packet) {
            case AuthFailureResponsePacket p -> {
                // An auth failure after a successful auth throws and closes with reconnect. Before
                // auth it shows its own notice and closes without reconnect or the generic notice.
                if (authenticatedUUID != null) {
                    throw new RuntimeException("received auth packet after handling auth");
                }
                NotificationHandler.showTranslatableNotification("failed_auth");
                close( false, false);
            }
            case AuthSuccessResponsePacket p -> {
                if (p.firstTime()) {
                    MsgEncryptionMod.addMessage(class_2561.method_43471("epme.chat.first_start"));
                }
                handleAuthenticated(p.uuid());
            }
            // The heartbeat is echoed back to the server unchanged.
            case HeartbeatPacket p -> sendPacket(p);
            // Only registers the announced connection; no status callbacks fire here.
            case PrepareConnectionPacket p -> {
                var connection = new DirectConnection(p.connectionId(), new Participant(p.username(), p.uuid()));
                connections.add(connection);
            }
            // Data for an unknown connection id is ignored. The return leaves handlePacket after
            // the first match.
            case ConnectionDataPacket p -> {
                for(var connection : connections) {
                    if (connection.connectionId.equals(p.connectionId())) {
                        connection.handleMessage(p.source(), p.data());
                        return;
                    }
                }
            }
            // A close from the server destroys and forgets the connection, then fails any waiters
            // registered for it.
            case ConnectionClosePacket p -> {
                DirectConnection connection = null;
                for(var c : connections) {
                    if(c.connectionId.equals(p.connectionId())) {
                        connection = c;
                        break;
                    }
                }
                if(connection != null) {
                    connection.destroy();
                    connections.remove(connection);
                    handleConnectionStatus(connection, false);
                }
            }
            // Responses are matched by request id and the callback is removed first, so a late or
            // duplicate response finds none and is dropped.
            case ConnectionCreateFailureResponsePacket p -> {
                var cb = responseCallbacks.remove(p.requestId());
                if (cb != null) {
                    cb.accept(p);
                }
            }
            case ConnectionCreateSuccessResponsePacket p -> {
                var cb = responseCallbacks.remove(p.requestId());
                if (cb != null) {
                    cb.accept(p);
                }
            }
            case PlayerStatusResponsePacket p -> {
                var cb = responseCallbacks.remove(p.requestId());
                if (cb != null) {
                    cb.accept(p);
                }
            }
            default -> throw new RuntimeException("unknown packet: " + packet);
        }
    }

    /**
     * Stores the identity, then reports PLAYING when class_310.method_1551().method_1562() is
     * non-null and IN_MENU otherwise.
     */
    public void handleAuthenticated(UUID uuid) {
        if(isReconnecting) {
            NotificationHandler.showTranslatableNotification("success_reconnecting");
        }
        this.authenticatedUUID = uuid;
        sendClientState(class_310.method_1551().method_1562() != null ? ClientState.PLAYING : ClientState.IN_MENU);
    }

    @Override
    public UUID getUuid() {
        return authenticatedUUID;
    }

    /**
     * A one-way flag that keeps cleanup, notifications and reconnect in handleClose to a single
     * run.
     */
    private boolean isClosed = false;

    @Override
    public void handleClose(boolean reconnect, boolean showNotification) {
        // The EPME_ACCESS_TOKEN system property is cleared only when the session ended before
        // authentication.
        if(authenticatedUUID == null) {
            System.clearProperty("EPME_ACCESS_TOKEN");
        }
        // This runs on every call, even after the handler is closed. Exceptions are swallowed so
        // that one failing callback cannot stop the rest. The entries stay in the map.
        responseCallbacks.forEach((k, v) -> {
            try {
                v.accept(null);
            }catch (Exception ignored) {
            }
        });
        if(!isClosed) {
            isClosed = true;
            // Iterating a copy of an already emptied list means a callback that touches
            // connections cannot cause a ConcurrentModificationException. Hooks are cleared only
            // after this loop, so waiters on these connections get their failure callback first.
            var connections = new ArrayList<>(this.connections);
            this.connections.clear();
            for(var connection : connections) {
                connection.destroy();
                handleConnectionStatus(connection, false);
            }
            groups.clear();
            pendingGroupKeys.clear();
            pendingGroupMessages.clear();
            pendingGroups.clear();
            awaitedDirectConnections.clear();
            connectionHooks.clear();
            if(showNotification) {
                if (reconnect) {
                    NotificationHandler.showTranslatableNotification("reconnecting");
                }else {
                    NotificationHandler.showTranslatableNotification("disconnected");
                }
            }
            if(reconnect) {
                // The reconnect waits 10 s on the shared executor. It builds a new handler only if
                // no connected handler is installed by then. That handler is flagged as reconnecting
                // so a successful auth shows "success_reconnecting".
                MsgEncryptionAPI.executorService.submit(() -> {
                    try {
                        TimeUnit.MILLISECONDS.sleep(10000);
                    } catch(InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                    if(MsgEncryptionMod.messageHandler == null || !MsgEncryptionMod.messageHandler.isConnected()) {
                        MessageHandler newMessageHandler = new MessageHandler(true);
                        MsgEncryptionMod.setMessageHandler(newMessageHandler);
                        // A failed reconnect attempt is announced only when notifications were
                        // requested.
                        if(!MsgEncryptionAPI.connectToMessageServer(MsgEncryptionAPI.getMessageServerAddress(), newMessageHandler) && showNotification) {
                            NotificationHandler.showTranslatableNotification("failed_reconnecting");
                        }
                    }
                });
            }
        }
    }

    @Override
    public void close(boolean reconnect, boolean showNotification) {
        // The socket is closed only once. A handler that never got a socket has none to close.
        if(!isClosed && socket != null && socket.isConnected()) {
            try {
                socket.close();
            }catch(IOException e) {
                MsgEncryptionMod.LOGGER.error("Failed to close socket", e);
            }
        }
        // A handler that has already been replaced as MsgEncryptionMod.messageHandler only cleans
        // up: it neither reconnects nor notifies. For example, close(true, true) on a stale
        // handler becomes handleClose(false, false).
        var isCurrentHandler = MsgEncryptionMod.messageHandler == this;
        handleClose(reconnect && isCurrentHandler, showNotification && isCurrentHandler);
    }

    @Override
    public boolean isConnected() {
        return !isClosed && socket != null && !socket.isClosed();
    }

    /**
     * Reuses a DIRECT connection to the same player, matched by case-insensitive username or by
     * uuid. A null username or uuid simply never matches. Otherwise it creates one, requests SNBT
     * format, starts the key exchange on both ends and waits through a status hook. That hook
     * hands over the captured connection and ignores its argument.
     */
    public void getDirectConnection(String username, UUID uuid, Consumer<DirectConnection> successCallback, Runnable failureCallback) {
        if(isClosed) {
            failureCallback.run();
            return;
        }
        for(var connection : connections) {
            if((connection.recipient.username().equalsIgnoreCase(username) || connection.recipient.uuid().equals(uuid)) && connection.getPurpose() == DirectConnectionPurpose.DIRECT) {
                getConnection(connection.connectionId, successCallback, failureCallback);
                return;
            }
        }
        createConnection(username, uuid).thenAccept(connection -> {
            if(connection == null) {
                failureCallback.run();
            }else {
                connection.sendFormatChangeRequest(PeerTransportFormat.SNBT);
                connection.sendConnectionStartKeyExchange();
                connection.startKeyExchange();
                connectionHooks.add(new ConnectionStatusHook(connection.connectionId, (success) -> {
                    successCallback.accept(connection);
                }, failureCallback));
            }
        });
    }

    /**
     * A waiter for a DIRECT connection that the other side is expected to open, matched by
     * username or uuid.
     */
    private record AwaitedDirectConnection(String username, UUID uuid, Consumer<DirectConnection> successCallback, Runnable failureCallback) {}

    private final ArrayList<AwaitedDirectConnection> awaitedDirectConnections = new ArrayList<>();

    /**
     * Unlike getDirectConnection, this never creates a connection and does not check isClosed.
     * Without a match it waits until handleConnectionStatus reports one.
     */
    public void awaitForDirectConnection(String username, UUID uuid, Consumer<DirectConnection> successCallback, Runnable failureCallback) {
        for(var connection : connections) {
            if((connection.recipient.username().equalsIgnoreCase(username) || connection.recipient.uuid().equals(uuid)) && connection.getPurpose() == DirectConnectionPurpose.DIRECT) {
                getConnection(connection.connectionId, successCallback, failureCallback);
                return;
            }
        }
        awaitedDirectConnections.add(new AwaitedDirectConnection(username, uuid, successCallback, failureCallback));
    }

    /**
     * If several pending entries share the id and are ready, the last one wins. Buffered group
     * messages are replayed in arrival order before successCallback runs, then removed.
     */
    public void checkGroupReady(UUID groupId) {
        PendingGroupConnection readyGroup = null;
        for(var group : pendingGroups) {
            if(group.groupId.equals(groupId)) {
                if(group.isKeyReady()) {
                    readyGroup = group;
                }
            }
        }
        if(readyGroup != null) {
            var group = new GroupConnection(groupId, readyGroup.establishedPlayers.toArray(new Participant[0]), readyGroup.allKeys);
            groups.add(group);
            pendingGroups.remove(readyGroup);
            pendingGroupMessages.removeIf(it -> {
                if(it.groupId().equals(groupId)) {
                    group.handleData(it.source(), it.data());
                    return true;
                }
                return false;
            });
            readyGroup.successCallback.accept(group);
        }
    }

    /**
     * Keys that arrive before their pending group exists; createGroupConnections replays them once
     * it registers the group.
     */
    private final ArrayList<PendingGroupKey> pendingGroupKeys = new ArrayList<>();

    /**
     * A key is taken only from a listed player who is not yet established, so a duplicate is
     * ignored, although readiness is still checked. A key for an unknown group is buffered.
     */
    public void updateGroupKey(UUID groupId, Participant source, byte[] key) {
        var foundGroup = false;
        for(var group : pendingGroups) {
            if(group.groupId.equals(groupId)) {
                if (group.allPlayers.contains(source.uuid()) && !group.establishedPlayers.contains(source)) {
                    group.addKey(source, key);
                }
                foundGroup = true;
                break;
            }
        }
        if(foundGroup) {
            checkGroupReady(groupId);
        }else {
            pendingGroupKeys.add(new PendingGroupKey(groupId, source, key));
        }
    }

    /**
     * An unknown id gives getGroup null, and removing null from the list leaves it unchanged.
     */
    public void removeGroup(UUID groupId) {
        groups.remove(getGroup(groupId));
    }

    public PendingGroupConnection getPendingGroup(UUID groupId) {
        for(var pendingGroup : pendingGroups) {
            if(pendingGroup.groupId.equals(groupId)) {
                return pendingGroup;
            }
        }
        return null;
    }

    private final ArrayList<PendingGroupConnectionData> pendingGroupMessages = new ArrayList<>();
    /**
     * Data for a pending group is buffered until checkGroupReady replays it. Data for a group that
     * is neither active nor pending is dropped.
     */
    public void handleGroupData(UUID groupId, UUID source, byte[] data) {
        GroupConnection group = getGroup(groupId);
        if(group != null) {
            group.handleData(source, data);
        }else if(getPendingGroup(groupId) != null) {
            pendingGroupMessages.add(new PendingGroupConnectionData(groupId, source, data));
        }
    }

    /**
     * A waiter keyed by connection id that fires once on the next status report for that
     * connection.
     */
    private record ConnectionStatusHook(UUID uuid, Consumer<DirectConnection> successCallback, Runnable failureCallback) {}

    private final ArrayList<ConnectionStatusHook> connectionHooks = new ArrayList<>();

    /**
     * Every waiter that matches is called once and removed. Awaited-connection waiters are matched
     * only for DIRECT connections, by exact username or by uuid. Hooks are matched by connection
     * id whatever the purpose.
     */
    @Override
    public void handleConnectionStatus(DirectConnection connection, boolean success) {
        awaitedDirectConnections.removeIf(it -> {
            if(connection.getPurpose() == DirectConnectionPurpose.DIRECT) {
                if(Objects.equals(it.username, connection.recipient.username()) || Objects.equals(it.uuid, connection.recipient.uuid())) {
                    if (success) {
                        it.successCallback.accept(connection);
                    } else {
                        it.failureCallback.run();
                    }
                    return true;
                }
            }
            return false;
        });
        connectionHooks.removeIf(c -> {
            if(connection.connectionId.equals(c.uuid)) {
                if(success) {
                    c.successCallback.accept(connection);
                }else {
                    c.failureCallback.run();
                }
                return true;
            }
            return false;
        });
    }

    /**
     * Returns at once without waiting. A success response in createConnection resolves to a
     * non-null connection only if its PrepareConnectionPacket has already arrived.
     */
    public DirectConnection getConnectionNow(UUID connectionId) {
        for(var connection : connections) {
            if(connection.connectionId.equals(connectionId)) {
                return connection;
            }
        }
        return null;
    }

    /**
     * There are three outcomes. An unknown id fails at once. An ESTABLISHED DIRECT connection
     * succeeds at once. Any other registered connection gets a hook that fires on its next status
     * report.
     */
    @Override
    public void getConnection(UUID connectionId, Consumer<DirectConnection> successCallback, Runnable failureCallback) {
        var connectionRegistered = false;
        for(var connection : connections) {
            if(connection.connectionId.equals(connectionId)) {
                connectionRegistered = true;
                if(connection.getState() == DirectConnectionState.ESTABLISHED) {
                    if(connection.getPurpose() == DirectConnectionPurpose.DIRECT) {
                        successCallback.accept(connection);
                        return;
                    }
                }
            }
        }
        if(!connectionRegistered) {
            failureCallback.run();
        }else {
            connectionHooks.add(new ConnectionStatusHook(connectionId, successCallback, failureCallback));
        }
    }

    /**
     * The caller itself counts as available at once, and each other player needs an ON_GATEWAY
     * status. For example, with [self, A, B], self counts 1, A counts 2 and B counts 3, which
     * equals the list size, so success runs. If B is offline instead, failure runs once and
     * success never does. A null status counts as unavailable, and an empty list calls neither
     * callback.
     */
    private void validateEveryoneAvailable(List<UUID> players, Runnable successCallback, Runnable failureCallback) {
        AtomicInteger availableCount = new AtomicInteger();
        AtomicBoolean failureCallbackCalled = new AtomicBoolean();
        for(var player : players) {
            if(player.equals(authenticatedUUID)) {
                if(availableCount.addAndGet(1) == players.size()) {
                    successCallback.run();
                }
                continue;
            }
            getPlayerStatus(null, player).thenAccept(status -> {
                if(status != PlayerStatus.ON_GATEWAY) {
                    if(failureCallbackCalled.compareAndSet(false, true)) {
                        failureCallback.run();
                    }
                }else {
                    if(availableCount.addAndGet(1) == players.size()) {
                        successCallback.run();
                    }
                }
            });
        }
    }

    /**
     * After validation the pending group is registered before any key exchange, so incoming keys
     * find it. Each pair opens exactly one direct connection: the initiator opens to everyone, and
     * any other member opens only to players whose UUID orders after its own, waiting for the
     * rest. Buffered keys are applied last and may complete the group immediately.
     */
    public void createGroupConnections(UUID groupId, boolean initiator, List<UUID> players, Consumer<GroupConnection> successCallback, Runnable failureCallback) {
        validateEveryoneAvailable(players, () -> {
            var pending = new PendingGroupConnection(authenticatedUUID, groupId, players, successCallback);
            pendingGroups.add(pending);

            for(var player : players) {
                if(player.equals(authenticatedUUID)) continue;
                // For example, if this client's UUID orders after player A's, it waits for A to
                // open the connection, and only then sends its key over it.
                if(!initiator && authenticatedUUID.compareTo(player) >= 0) {
                    awaitForDirectConnection(null, player, conn -> {
                        conn.sendGroupKey(groupId, pending.selfKey.getEncoded());
                    }, failureCallback);
                }else {
                    getDirectConnection(null, player, conn -> {
                        if (initiator) {
                            conn.sendGroupStart(groupId, players.toArray(new UUID[0]));
                        }
                        conn.sendGroupKey(groupId, pending.selfKey.getEncoded());
                        openGroupConnection(groupId, player);
                    }, failureCallback);
                }
            }
            pendingGroupKeys.removeIf(it -> {
                if(it.groupId().equals(groupId)) {
                    updateGroupKey(it.groupId(), it.source(), it.key());
                    return true;
                }
                return false;
            });
        }, failureCallback);
    }

    @Override
    public void createGroup(List<UUID> players, Consumer<GroupConnection> successCallback, Runnable failureCallback) {
        // A fresh random group id, with this client as initiator.
        createGroupConnections(UUID.randomUUID(), true, players, successCallback, failureCallback);
    }

    /**
     * Only the member whose UUID orders lower creates the extra connection, so each pair gets one
     * connection bound to the group through convertToGroup.
     */
    public void openGroupConnection(UUID groupId, UUID player) {
        if(authenticatedUUID.compareTo(player) < 0) {
            createConnection(null, player).thenAccept(connection -> {
                connection.convertToGroup(groupId);
            });
        }
    }

    @Override
    public GroupConnection getGroup(UUID groupId) {
        for(var group : groups) {
            if(group.groupId.equals(groupId)) {
                return group;
            }
        }
        return null;
    }

    /**
     * Collects the ids of GROUP_DATA connections bound to this group; an empty list means none are
     * open.
     */
    public ArrayList<UUID> getGroupConnections(UUID groupId) {
        var uuids = new ArrayList<UUID>();
        for(var connection : connections) {
            if(connection.getPurpose() == DirectConnectionPurpose.GROUP_DATA && groupId.equals(connection.getGroupIdBinding())) {
                uuids.add(connection.connectionId);
            }
        }
        return uuids;
    }

    /**
     * A local close: the connection is forgotten and destroyed, the server is told, and its
     * waiters fail. An unknown id does nothing and sends no packet.
     */
    @Override
    public void closeConnection(UUID connectionId) {
        DirectConnection dc = null;
        for(var connection : connections) {
            if(connection.connectionId.equals(connectionId)) {
                dc = connection;
                break;
            }
        }
        if(dc != null) {
            connections.remove(dc);
            dc.destroy();
            sendConnectionClose(connectionId);
            handleConnectionStatus(dc, false);
        }
    }

    /**
     * The name is lowercased, so case variants give the same SHA-1 hash. The prefixes keep a
     * username and a UUID string from hashing to the same value. Only these hashes are sent to the
     * server.
     */
    private byte[] usernameHash(String username) {
        return DigestUtils.sha1("husername:" + username.toLowerCase());
    }

    private byte[] uuidHash(UUID uuid) {
        return DigestUtils.sha1("huuid:" + uuid);
    }

    /**
     * Completes with UNAVAILABLE when not connected or when the session closes first, and with
     * null when no session key exists. A null username or uuid is sent as a null hash.
     */
    @Override
    public CompletableFuture<PlayerStatus> getPlayerStatus(String username, UUID uuid) {
        var result = new CompletableFuture<PlayerStatus>();
        if(isConnected()) {
            sendPacket(new PlayerStatusRequestPacket(seq++, username != null ? usernameHash(username) : null, uuid != null ? uuidHash(uuid) : null), result::complete);
        }else {
            result.complete(PlayerStatus.UNAVAILABLE);
        }
        return result;
    }

    /**
     * Completes with null when not connected, on failure or on close. On success it completes with
     * whatever getConnectionNow finds for the returned id.
     */
    @Override
    public CompletableFuture<DirectConnection> createConnection(String username, UUID uuid) {
        var result = new CompletableFuture<DirectConnection>();
        if(isConnected()) {
            sendPacket(new ConnectionCreateRequestPacket(seq++, username != null ? usernameHash(username) : null, uuid != null ? uuidHash(uuid) : null), () -> {
                result.complete(null);
            }, (id) -> {
                result.complete(getConnectionNow(id));
            });
        }else {
            result.complete(null);
        }
        return result;
    }

    /**
     * There is no connection check here; without a session key the packet is silently dropped by
     * sendEncryptedData.
     */
    @Override
    public void sendConnectionData(UUID connectionId, byte[] data, boolean includeSelf) {
        sendPacket(new ConnectionSendDataPacket(connectionId, includeSelf, data));
    }

    @Override
    public void sendConnectionDataGroup(List<UUID> connectionIds, byte[] data) {
        sendPacket(new ConnectionSendGroupDataPacket(connectionIds, data));
    }

    public void sendConnectionClose(UUID connectionId) {
        sendPacket(new ConnectionClosePacket(connectionId));
    }

    public void sendClientState(ClientState state) {
        sendPacket(new ClientStatePacket(state));
    }

}
