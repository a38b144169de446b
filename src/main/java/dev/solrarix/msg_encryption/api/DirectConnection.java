/*
 * Runs one end-to-end encrypted channel with a single Participant. Each side sends an EC public
 * key, derives an AES key from the ECDH secret and both public keys, and proves the key with a
 * SHA-256 check that depends on which side computes it. Only after both sides confirm does the
 * state reach ESTABLISHED. handleMessage reads frames as plaintext HANDSHAKE traffic before
 * ESTABLISHED and as AES/GCM frames afterwards, sending MESSAGE ops to chat, GROUP_HANDSHAKE ops
 * to the message handler and other ops to registered executors. sendData holds frames for a DIRECT
 * connection until setState flushes them, and a connection turned into GROUP_DATA hands raw
 * incoming bytes to the group handler.
 */
package dev.solrarix.msg_encryption.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import dev.solrarix.msg_encryption.LocalCommandDispatcher;
import dev.solrarix.msg_encryption.MsgEncryptionMod;
import dev.solrarix.msg_encryption.NotificationHandler;
import dev.solrarix.msg_encryption.config.ModConfig;
import dev.solrarix.msg_encryption.events.DirectConnectionEndedEvent;
import dev.solrarix.msg_encryption.events.DirectConnectionStartedEvent;
import dev.solrarix.msg_encryption.stats.ConnectionStats;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyAgreement;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import me.shedaniel.autoconfig.AutoConfig;

import net.minecraft.class_124;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2507;
import net.minecraft.class_2519;
import net.minecraft.class_2520;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_310;
import net.minecraft.class_3417;
import net.minecraft.class_5250;
import net.minecraft.class_7591;

import org.apache.commons.lang3.Range;

/**
 * Controls transmission between two players over a continious direct connection
 */
public class DirectConnection implements CommonConnection {

    /**
     * One shared Gson instance handles JSON-format frames in both directions for every connection.
     */
    private static final Gson GSON = new GsonBuilder().create();

    /**
     * Used as the routing key for sendConnectionData and mixed into both verification hashes, so
     * both peers must hold the same id.
     */
    public final UUID connectionId;
    /**
     * The peer's uuid is part of the verification hashes and decides whether an incoming MESSAGE
     * is shown as received or as sent.
     */
    public final Participant recipient;
    /**
     * Starts as DIRECT. It becomes GROUP_DATA through convertToGroup or a received
     * GROUP_CONNECTION handshake, and nothing in this class sets it back.
     */
    private DirectConnectionPurpose purpose;
    /**
     * Holds the group id once purpose is GROUP_DATA and stays null while the connection is DIRECT.
     */
    private UUID groupIdBinding;
    /**
     * Send and receive formats are kept apart because the format-change handshake switches them at
     * different steps on each side. Both start as JSON.
     */
    private PeerTransportFormat sendFormat = PeerTransportFormat.JSON;
    private PeerTransportFormat recvFormat = PeerTransportFormat.JSON;
    private DirectConnectionState state;
    /**
     * Byte totals keyed by op name. Received totals use the length of the bytes as they arrived,
     * so encrypted frames count their IV and tag, and raw group bytes are counted under
     * GROUP_DATA.
     */
    private final HashMap<String, Integer> recvSizes = new HashMap<>();
    private final HashMap<String, Integer> sentSizes = new HashMap<>();

    /**
     * Holds the arguments of one deferred sendData call.
     */
    private record QueuedMessage(class_2487 data, String op, boolean includeSelf) {

    }

    /**
     * Kept in call order and flushed in that order by setState.
     */
    private final ArrayList<QueuedMessage> sendQueue = new ArrayList<>();

    /**
     * keyPair is created in startKeyExchange. key stays null until startKeyValidation derives it.
     */
    private KeyPair keyPair;
    private SecretKey key;

    /**
     * A new connection is DIRECT, unbound to any group, and waiting in ESTABLISHING for the
     * START_KEY_EXCHANGE status.
     */
    public DirectConnection(UUID connectionId, Participant recipient) {
        this.connectionId = connectionId;
        this.recipient = recipient;
        this.purpose = DirectConnectionPurpose.DIRECT;
        this.groupIdBinding = null;
        setState(DirectConnectionState.ESTABLISHING);
    }

    /**
     * Adds amt to the sent total under GROUP_DATA, the same key handleMessage uses for received
     * group bytes.
     */
    void updateGroupSendCount(int amt) {
        sentSizes.put("GROUP_DATA", sentSizes.getOrDefault("GROUP_DATA", 0) + amt);
    }

    /**
     * Returns copies of both maps, so later traffic does not change a snapshot already handed out.
     */
    @Override
    public ConnectionStats getStats() {
        return new ConnectionStats(new HashMap<>(recvSizes), new HashMap<>(sentSizes));
    }

    public DirectConnectionPurpose getPurpose() {
        return purpose;
    }
    public UUID getGroupIdBinding() {
        return groupIdBinding;
    }
    public DirectConnectionState getState() {
        return state;
    }

    /**
     * The state is assigned before the flush so that each replayed sendData call sees ESTABLISHED
     * and encrypts. If the order were reversed, the call would queue the message again into the
     * list being iterated. Only DIRECT connections flush here.
     */
    private void setState(DirectConnectionState state) {
        this.state = state;
        if(state == DirectConnectionState.ESTABLISHED && this.purpose == DirectConnectionPurpose.DIRECT) {
            for(QueuedMessage message : sendQueue) {
                sendData(message.op, message.data, message.includeSelf);
            }
            sendQueue.clear();
        }
    }

    /**
     * The notification is shown whenever config allows it. The state is captured before it is set
     * to DEAD, so the group disband or the ended event runs only on the first destroy of a live
     * connection.
     */
    public void destroy() {
        ModConfig config = AutoConfig.getConfigHolder(ModConfig.class).getConfig();
        if(config.showNotificationOnDestroyedConnection) NotificationHandler.showNotification(class_2561.method_43471("epme.notification.connection_destroyed.title"), class_2561.method_43469("epme.notification.connection_destroyed.description", recipient.username()));

        DirectConnectionState prevState = state;
        setState(DirectConnectionState.DEAD);
        if(prevState != DirectConnectionState.DEAD) {
            if(this.purpose == DirectConnectionPurpose.GROUP_DATA) {
                GroupConnection group = MsgEncryptionMod.messageHandler.getGroup(groupIdBinding);
                if(group != null) group.disbandGroup();
            } else {
                DirectConnectionEndedEvent.EVENT.invoker().execute(this);
            }
        }
    }

    /**
     * Runs when the peer sends START_KEY_EXCHANGE and needs ESTABLISHING, or it throws. The state
     * moves to KEY_EXCHANGE before the key goes out, so the peer's PUBLIC_KEY reply passes the
     * check in startKeyValidation. getEncoded yields the X.509 form that startKeyValidation on the
     * other side parses.
     */
    public void startKeyExchange() {
        if(this.state != DirectConnectionState.ESTABLISHING) {
            throw new IllegalStateException(state.name());
        }
        setState(DirectConnectionState.KEY_EXCHANGE);

        //Generate key pair
        KeyPairGenerator kpg;
        try {
            kpg = KeyPairGenerator.getInstance("EC");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
        kpg.initialize(256);
        keyPair = kpg.generateKeyPair();

        // Send data
        byte[] publicKey = keyPair.getPublic().getEncoded();
        sendConnectionPublicKey(publicKey);
    }

    /**
     * Handles the peer's PUBLIC_KEY, so this side must already have sent its own key. The result
     * is key = SHA-256(sharedSecret, smaller public key, larger public key). ByteBuffer.compareTo
     * orders the two encodings by their bytes, so A and B feed identical input whichever key is
     * local.
     */
    public void startKeyValidation(byte[] publicKey) {
        if(this.state != DirectConnectionState.KEY_EXCHANGE) {
            throw new IllegalStateException(state.name());
        }
        setState(DirectConnectionState.KEY_GENERATION);

        //Generate shared key
        try {
            KeyFactory kf = KeyFactory.getInstance("EC");
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKey);
            PublicKey otherPublicKey = kf.generatePublic(keySpec);

            KeyAgreement ka = KeyAgreement.getInstance("ECDH");
            ka.init(keyPair.getPrivate());
            ka.doPhase(otherPublicKey, true);

            // Both sides get the same ECDH secret from their own private key and the other's
            // public key.
            byte[] sharedSecret = ka.generateSecret();

            MessageDigest hash = MessageDigest.getInstance("SHA-256");
            hash.update(sharedSecret);
            // Both public keys are hashed in sorted order so both sides derive the same key
            List<ByteBuffer> keys = Arrays.asList(ByteBuffer.wrap(keyPair.getPublic().getEncoded()), ByteBuffer.wrap(publicKey));
            Collections.sort(keys);
            hash.update(keys.get(0));
            hash.update(keys.get(1));
            byte[] keyBytes = hash.digest();

            // The 32-byte SHA-256 digest becomes a 256-bit AES key.
            this.key = new SecretKeySpec(keyBytes, "AES");

            // The peer reacts to KEYS_GENERATED by running validateKeys on its side.
            sendConnectionKeyGenerated();
        } catch (InvalidKeySpecException | NoSuchAlgorithmException | InvalidKeyException e) {
            throw new RuntimeException(e);
        }
        setState(DirectConnectionState.KEY_VALIDATION);
    }

    /**
     * Runs when the peer reports KEYS_GENERATED and needs KEY_VALIDATION. It hashes self uuid,
     * then recipient uuid, then connectionId, then the key. The peer's validateKeyData
     * concatenates recipient first and self second, so both sides hash the same text. For example,
     * A sends H(A+B+conn+key), and B, whose recipient is A, checks against H(A+B+conn+key). A
     * wrong key, identity or connection id gives a mismatch.
     */
    public void validateKeys() {
        if(this.state != DirectConnectionState.KEY_VALIDATION) {
            throw new IllegalStateException(state.name());
        }

        try {
            MessageDigest hash = MessageDigest.getInstance("SHA-256");
            hash.update((MsgEncryptionMod.messageHandler.getUuid().toString() + recipient.uuid().toString() + connectionId.toString()).getBytes(StandardCharsets.UTF_8));
            hash.update(key.getEncoded());
            byte[] validateBytes = hash.digest();

            sendConnectionVerification(validateBytes);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }

        setState(DirectConnectionState.KEY_VALIDATING);
    }

    /**
     * MessageDigest.isEqual compares the whole digest rather than stopping at the first differing
     * byte. On a mismatch the connection goes DEAD and KEY_EXCHANGE_FAILED is sent. On success
     * this side only reaches PRE_ESTABLISHED. ESTABLISHED follows when the peer's
     * KEY_EXCHANGE_SUCCESS arrives in updateStatus, so both sides must have checked.
     */
    public void validateKeyData(byte[] keyData) {
        if(this.state != DirectConnectionState.KEY_VALIDATING) {
            throw new IllegalStateException(state.name());
        }

        try {
            MessageDigest hash = MessageDigest.getInstance("SHA-256");
            hash.update((recipient.uuid().toString() + MsgEncryptionMod.messageHandler.getUuid().toString() + connectionId.toString()).getBytes(StandardCharsets.UTF_8));
            hash.update(key.getEncoded());
            byte[] validateBytes = hash.digest();

            if (!MessageDigest.isEqual(validateBytes, keyData)) {
                setState(DirectConnectionState.DEAD);
                sendConnectionKeyExchangeFailure();
                return;
            }

            ModConfig config = AutoConfig.getConfigHolder(ModConfig.class).getConfig();
            if(config.displayShortVerificationKey) {
                MessageDigest keyHash = MessageDigest.getInstance("SHA-256");
                keyHash.update(key.getEncoded());
                // The short code is a fresh SHA-256 of the key read as a signed BigInteger. The
                // minus sign is dropped and the last 8 decimal digits are kept, so a decimal
                // ending in ...4409127365 shows 09127365. Both players derive the same key, so
                // their codes match.
                String num = new BigInteger(keyHash.digest()).toString();
                if(num.startsWith("-")) num = num.substring(1);
                num = num.substring(num.length() - 8);

                class_5250 chatMessage = class_2561.method_43469("epme.chat.display_verification_key_direct", class_2561.method_43470(recipient.username()).method_27692(class_124.field_1056), class_2561.method_43470(num).method_27692(class_124.field_1065)).method_27692(class_124.field_1075);
                MsgEncryptionMod.addMessage(chatMessage, config.showEncryptedMessageIndicator ? new class_7591(0xb0b0, null, class_2561.method_43469("epme.chat.indicator", recipient.username()), null) : null);
            }

            sendConnectionKeyExchangeSuccess();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }

        setState(DirectConnectionState.PRE_ESTABLISHED);
    }

    /**
     * Maps STATUS handshake strings to steps and ignores unknown strings. START_KEY_EXCHANGE and
     * KEYS_GENERATED throw if the state does not fit. KEY_EXCHANGE_SUCCESS is acted on only in
     * PRE_ESTABLISHED, meaning this side has already verified the peer. ESTABLISHED is set before
     * the event and handler run, so queued messages are flushed before either sees the connection.
     */
    public void updateStatus(String status) {
        if(status.equals("START_KEY_EXCHANGE")) {
            startKeyExchange();
        } else if(status.equals("KEYS_GENERATED")) {
            validateKeys();
        } else if(status.equals("KEY_EXCHANGE_FAILED")) {
            NotificationHandler.showNotification(class_2561.method_43471("epme.notification.connection_key_exchange_failed.title"), class_2561.method_43469("epme.notification.connection_key_exchange_failed.description", recipient.username()));
            setState(DirectConnectionState.DEAD);
            MsgEncryptionMod.messageHandler.handleConnectionStatus(this, false);
        } else if(status.equals("KEY_EXCHANGE_SUCCESS")) {
            if(state == DirectConnectionState.PRE_ESTABLISHED) {
                ModConfig config = AutoConfig.getConfigHolder(ModConfig.class).getConfig();
                if(config.showNotificationOnEstablishedConnection) NotificationHandler.showNotification(class_2561.method_43471("epme.notification.connection_key_exchange_succeeded.title"), class_2561.method_43469("epme.notification.connection_key_exchange_succeeded.description", recipient.username()));
                setState(DirectConnectionState.ESTABLISHED);
                DirectConnectionStartedEvent.EVENT.invoker().execute(this);
                MsgEncryptionMod.messageHandler.handleConnectionStatus(this, true);
            }
        }
    }


    /**
     * One registry per connection. Registering the same op again replaces the earlier executor.
     */
    private final HashMap<String, BiConsumer<DirectConnection, ConnectionMessage>> messageTypes = new HashMap<>();

    /**
     * Executors are consulted only for decrypted frames whose op is neither GROUP_HANDSHAKE nor
     * MESSAGE.
     */
    public void registerMessageType(String op, BiConsumer<DirectConnection, ConnectionMessage> executor) {
        messageTypes.put(op, executor);
    }

    /**
     * A GROUP_DATA connection passes bytes straight to the group handler without decoding them.
     * Otherwise the frame is parsed in recvFormat, as plaintext before ESTABLISHED and decrypted
     * afterwards.
     */
    public void handleMessage(UUID source, byte[] data) {
        if(purpose == DirectConnectionPurpose.GROUP_DATA) {
            recvSizes.put("GROUP_DATA", recvSizes.getOrDefault("GROUP_DATA", 0) + data.length);
            MsgEncryptionMod.messageHandler.handleGroupData(groupIdBinding, source, data);
            return;
        }


        class_2487 root;
        String op;
        // Before ESTABLISHED every frame is plaintext. Only the HANDSHAKE op is acted on, and
        // other ops are counted and then dropped.
        if(state != DirectConnectionState.ESTABLISHED) {
            root = switch(recvFormat) {
                case JSON -> (class_2487) NbtConverter.jsonToNbt(GSON.fromJson(new String(data, StandardCharsets.UTF_8), JsonObject.class));
                case SNBT -> {
                    try {
                        yield class_2507.method_10627(new DataInputStream(new ByteArrayInputStream(data)));
                    } catch(IOException e) {
                        throw new RuntimeException(e);
                    }
                }
            };
            op = root.method_68564("op", "");

            recvSizes.put(op, recvSizes.getOrDefault(op, 0) + data.length);
            if("HANDSHAKE".equals(op)) {
                class_2487 innerData = root.method_68568("data");
                switch(innerData.method_68564("op", "")) {
                    case "PUBLIC_KEY":
                        startKeyValidation(NbtConverter.tagToBytes(innerData.method_10580("publicKey")));
                        break;
                    case "VERIFICATION_DATA":
                        validateKeyData(NbtConverter.tagToBytes(innerData.method_10580("verification")));
                        break;
                    case "STATUS":
                        updateStatus(innerData.method_68564("status", ""));
                        break;
                    // The format switch takes three messages. The requester sends
                    // FORMAT_CHANGE_REQ with format X. The receiver answers
                    // FORMAT_CHANGE_ACCEPT_REQ in its old format, then sends in X. The requester
                    // answers FORMAT_CHANGE_RESP in its old format, then sends and reads in X. The
                    // receiver then reads in X. Each reply goes out before the assignment, so the
                    // peer can still read it.
                    case "FORMAT_CHANGE_REQ":
                        PeerTransportFormat newFormat = PeerTransportFormat.valueOf(innerData.method_68564("transportFormat", ""));
                        sendFormatChangeResponse(newFormat);
                        sendFormat = newFormat;
                        break;
                    case "FORMAT_CHANGE_ACCEPT_REQ":
                        newFormat = PeerTransportFormat.valueOf(innerData.method_68564("transportFormat", ""));
                        sendFormatChangeAcceptResponse(newFormat);
                        sendFormat = newFormat;
                        recvFormat = newFormat;
                        break;
                    case "FORMAT_CHANGE_RESP":
                        newFormat = PeerTransportFormat.valueOf(innerData.method_68564("transportFormat", ""));
                        recvFormat = newFormat;
                        break;
                    // The peer has run convertToGroup. This side binds itself the same way without
                    // replying, and performs the same readiness check: when this connection
                    // completes the pending group, self is marked ready, CONNECTION_READY is
                    // broadcast and the group is checked.
                    case "GROUP_CONNECTION":
                        UUID groupId = UUID.fromString(innerData.method_68564("group_id", ""));
                        this.purpose = DirectConnectionPurpose.GROUP_DATA;
                        this.groupIdBinding = groupId;
                        PendingGroupConnection group = MsgEncryptionMod.messageHandler.getPendingGroup(groupId);
                        if(group != null) {
                            group.markConnectionReady(connectionId);
                            if(group.isConnectionReady()) {
                                group.markReady(group.selfUuid);
                                group.broadcast("CONNECTION_READY");
                                MsgEncryptionMod.messageHandler.checkGroupReady(groupId);
                            }
                        }
                        break;
                }
            }
            return;
        }



        // The frame is the 12-byte IV followed by the GCM ciphertext and tag, as written by
        // encryptData.
        byte[] decryptedData = decryptData(data);
        root = switch(recvFormat) {
            case JSON -> (class_2487) NbtConverter.jsonToNbt(GSON.fromJson(new String(decryptedData, StandardCharsets.UTF_8), JsonObject.class));
            case SNBT -> {
                try {
                    yield class_2507.method_10627(new DataInputStream(new ByteArrayInputStream(decryptedData)));
                } catch(IOException e) {
                    throw new RuntimeException(e);
                }
            }
        };
        op = root.method_68564("op", "");
        recvSizes.put(op, recvSizes.getOrDefault(op, 0) + data.length);
        // Group setup sub-ops travel inside the encrypted channel. Unknown sub-ops are ignored.
        if("GROUP_HANDSHAKE".equals(op)) {
            class_2487 innerData = root.method_68568("data");
            String gop = innerData.method_68564("op", "");
            if("GROUP_START".equals(gop)) {
                ArrayList<UUID> participants = new ArrayList<>();
                UUID groupId = UUID.fromString(innerData.method_68564("group_id", ""));
                // Each participant entry is parsed with UUID.fromString, which throws on text that
                // is not a UUID.
                for(class_2520 participant : innerData.method_68569("participants")) {
                    participants.add(UUID.fromString(participant.method_68658().orElse("")));
                }
                // Builds this side's connections for the received group, passing false and
                // callbacks that do nothing.
                MsgEncryptionMod.messageHandler.createGroupConnections(
                        groupId,
                        false,
                        participants,
                        success -> {
                        },
                        () -> {
                        }
                );
            } else if("GROUP_KEY".equals(gop)) {
                UUID groupId = UUID.fromString(innerData.method_68564("group_id", ""));
                byte[] key = NbtConverter.tagToBytes(innerData.method_10580("key"));
                // The recipient is passed as the party the group key came from.
                MsgEncryptionMod.messageHandler.updateGroupKey(groupId, recipient, key);
            } else if("GROUP_STATE".equals(gop)) {
                UUID groupId = UUID.fromString(innerData.method_68564("group_id", ""));
                String state = innerData.method_68564("state", "");
                PendingGroupConnection group = MsgEncryptionMod.messageHandler.getPendingGroup(groupId);
                // Only the CONNECTION_READY state is recognised. It marks the frame's source ready
                // in the pending group.
                if(group != null && "CONNECTION_READY".equals(state)) {
                    group.markReady(source);
                    MsgEncryptionMod.messageHandler.checkGroupReady(groupId);
                }
            }
        } else if("MESSAGE".equals(op)) {
            ModConfig config = AutoConfig.getConfigHolder(ModConfig.class).getConfig();

            // When config enables it, the command dispatcher's last-context fields are pointed at
            // this connection and peer.
            if(config.changeLastMessagedContextOnMessage) {
                LocalCommandDispatcher.lastConnection = connectionId;
                LocalCommandDispatcher.lastPlayer = recipient.uuid();
            }

            String rawDataMessage = root.method_68568("data").method_68564("message", "");
            String rawMessage = rawDataMessage;
            // Link ranges are computed on the unmodified text, and replaceAll reports match
            // positions in that same text, so the indices line up.
            ArrayList<Range<Integer>> linkRanges = MsgEncryptionMod.generateLinkRanges(rawMessage);
            // Color codes inside links are kept as they are
            rawMessage = Pattern.compile("([§&])([0-9a-fklmnor])").matcher(rawMessage).replaceAll(match -> {
                String charType = match.group(1);
                // Trace: "&c" inside a link stays as written. Outside a link with allowColorCodes
                // off, "§c" is removed and "&c" is kept as literal text. With it on, both become
                // "§c". Range.of uses end()-1 because match.end() is exclusive.
                if(charType.equals("&")) {
                    for(Range<Integer> linkRange : linkRanges) {
                        if(linkRange.isOverlappedBy(Range.of(match.start(), match.end() - 1))) {
                            return match.group(0);
                        }
                    }
                }
                if(!config.allowColorCodes) {
                    if(charType.equals("§")) {
                        return "";
                    }
                    return "&" + match.group(2);
                }
                return "§" + match.group(2);
            });
            // Each newline becomes the two characters backslash and n before links are generated.
            rawMessage = rawMessage.replace("\n", "\\n");

            class_5250 message = MsgEncryptionMod.generateLinks(rawMessage)
                    .method_27692(config.messageColor.getFormatting());

            // The message is shown as received when the frame came from the recipient, and as sent
            // otherwise, as with a frame echoed back to the sender through includeSelf.
            class_5250 chatMessage = class_2561.method_43469(
                    source.equals(recipient.uuid()) ? "epme.chat.message_received" : "epme.chat.message_sent",
                            class_2561.method_43470(recipient.username()).method_27692(config.recipientColor.getFormatting()), message).method_27692(config.defaultColor.getFormatting());
            if(config.italicText) chatMessage.method_27692(class_124.field_1056);
            // The style carries rawDataMessage, the text before color filtering and newline
            // escaping, plus a hover text keyed chat.copy.click.
            chatMessage.method_10862(chatMessage.method_10866().method_10949(new class_2568.class_10613(class_2561.method_43471("chat.copy.click"))).method_10958(new class_2558.class_10606(rawDataMessage)));

            MsgEncryptionMod.addMessage(chatMessage, config.showEncryptedMessageIndicator ? new class_7591(0xb0b0, null, class_2561.method_43469("epme.chat.indicator", recipient.username()), null) : null);
            // The sound plays only for messages from the peer. It is scheduled through the
            // class_310 executor and skipped when field_1724 is null.
            if(config.enableNotificationSound && source.equals(recipient.uuid())) {
                class_310.method_1551().execute(() -> {
                    if(class_310.method_1551().field_1724 != null)
                        class_310.method_1551().field_1724.method_5783(class_3417.field_15224, 1.0f, 1.0f);
                });
            }
        } else {
            // After counting, ops with no registered executor are dropped.
            BiConsumer<DirectConnection, ConnectionMessage> executor = messageTypes.get(op);
            if(executor != null) {
                executor.accept(this, new ConnectionMessage(source, root.method_68568("data")));
            }
        }
    }

    /**
     * Goes through sendData, so on a DIRECT connection it waits in sendQueue until ESTABLISHED.
     */
    public void sendMessage(String message) {
        class_2487 data = new class_2487();
        data.method_10582("message", message);
        sendData("MESSAGE", data);
    }

    /**
     * Participants are sent as strings, which the GROUP_START handler parses back with
     * UUID.fromString.
     */
    public void sendGroupStart(UUID groupId, UUID[] participants) {
        class_2487 data = new class_2487();
        data.method_10582("group_id", groupId.toString());
        class_2499 participantsArray = new class_2499();
        for(UUID participant : participants) {
            participantsArray.add(class_2519.method_23256(participant.toString()));
        }
        data.method_10566("participants", participantsArray);
        sendGroupHandshakeData("GROUP_START", data);
    }

    public void sendGroupState(UUID groupId, String state) {
        class_2487 data = new class_2487();
        data.method_10582("group_id", groupId.toString());
        data.method_10582("state", state);
        sendGroupHandshakeData("GROUP_STATE", data);
    }

    /**
     * The key travels as a Base64 string inside the encrypted frame.
     */
    public void sendGroupKey(UUID groupId, byte[] key) {
        class_2487 data = new class_2487();
        data.method_10582("group_id", groupId.toString());
        data.method_10582("key", Base64.getEncoder().encodeToString(key));
        sendGroupHandshakeData("GROUP_KEY", data);
    }

    /**
     * Handshake frames are never queued or encrypted and are counted under HANDSHAKE. The inner op
     * is written into the caller's data before it is nested under "data".
     */
    public void sendHandshakeData(String op, class_2487 data) {
        class_2487 root = new class_2487();
        root.method_10582("op", "HANDSHAKE");
        data.method_10582("op", op);
        root.method_10566("data", data);
        byte[] sentData = switch (sendFormat) {
            case JSON ->  GSON.toJson(NbtConverter.nbtToJson(root)).getBytes(StandardCharsets.UTF_8);
            case SNBT -> {
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                try(DataOutputStream out = new DataOutputStream(bout)) {
                    class_2507.method_10628(root, out);
                } catch(IOException e) {
                    throw new RuntimeException(e);
                }
                yield bout.toByteArray();
            }
        };
        sentSizes.put("HANDSHAKE", sentSizes.getOrDefault("HANDSHAKE", 0) + sentData.length);
        MsgEncryptionMod.messageHandler.sendConnectionData(connectionId, sentData, false);
    }

    /**
     * Sent through sendData, so it is encrypted, never echoed to self, and on a DIRECT connection
     * queued until ESTABLISHED.
     */
    public void sendGroupHandshakeData(String op, class_2487 data) {
        data.method_10582("op", op);
        sendData("GROUP_HANDSHAKE", data, false);
    }

    @Override
    public void sendData(String op, class_2487 data, boolean includeSelf) {
        // A DIRECT connection that is not yet ESTABLISHED queues messages in order, since the peer
        // reads everything as plaintext until then. setState flushes them when the connection
        // reaches ESTABLISHED.
        if(state != DirectConnectionState.ESTABLISHED && purpose == DirectConnectionPurpose.DIRECT) {
            sendQueue.add(new QueuedMessage(data, op, includeSelf));
            return;
        }

        // The frame is {op, data}, serialized in sendFormat and then encrypted. The sent total for
        // op counts the encrypted length.
        class_2487 root = new class_2487();
        root.method_10582("op", op);
        root.method_10566("data", data);
        byte[] sentData = switch (sendFormat) {
            case JSON ->  GSON.toJson(NbtConverter.nbtToJson(root)).getBytes(StandardCharsets.UTF_8);
            case SNBT -> {
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                try(DataOutputStream out = new DataOutputStream(bout)) {
                    class_2507.method_10628(root, out);
                } catch(IOException e) {
                    throw new RuntimeException(e);
                }
                yield bout.toByteArray();
            }
        };
        sentData = encryptData(sentData);
        sentSizes.put(op, sentSizes.getOrDefault(op, 0) + sentData.length);
        MsgEncryptionMod.messageHandler.sendConnectionData(connectionId, sentData, includeSelf);
    }

    /**
     * A fresh random 12-byte IV is used on every call. Output is IV, then ciphertext with the
     * 16-byte tag, so a 100-byte frame becomes 12 + 100 + 16 = 128 bytes. With no key yet it
     * returns an empty array.
     */
    private byte[] encryptData(byte[] data) {
        if(key == null) return new byte[0];
        byte[] ivBytes = new byte[12];
        new SecureRandom().nextBytes(ivBytes);
        GCMParameterSpec gcmSpec = new GCMParameterSpec(128, ivBytes);
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, gcmSpec);
            byte[] encrypted = cipher.doFinal(data);
            byte[] send = new byte[encrypted.length + ivBytes.length];
            System.arraycopy(ivBytes, 0, send, 0, ivBytes.length);
            System.arraycopy(encrypted, 0, send, ivBytes.length, encrypted.length);
            return send;
        } catch(NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException |
                InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reverses encryptData: the first 12 bytes are the IV and the rest is ciphertext with tag. A
     * tag mismatch raises AEADBadTagException, a BadPaddingException, which is rethrown as
     * RuntimeException.
     */
    private byte[] decryptData(byte[] data) {
        byte[] iv = new byte[12];
        System.arraycopy(data, 0, iv, 0, 12);
        GCMParameterSpec gcmSpec = new GCMParameterSpec(128, iv);
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, gcmSpec);
            byte[] input = new byte[data.length - 12];
            System.arraycopy(data, 12, input, 0, input.length);
            return cipher.doFinal(input);
        } catch(NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException |
                InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Acts only on a DIRECT connection, so repeat calls do nothing. It tells the peer with a
     * plaintext GROUP_CONNECTION handshake, then runs the same readiness check the receiving side
     * runs.
     */
    public void convertToGroup(UUID groupId) {
        if(this.purpose == DirectConnectionPurpose.DIRECT) {
            this.purpose = DirectConnectionPurpose.GROUP_DATA;
            this.groupIdBinding = groupId;
            class_2487 root = new class_2487();
            root.method_10582("group_id", groupId.toString());
            sendHandshakeData("GROUP_CONNECTION", root);
            PendingGroupConnection group = MsgEncryptionMod.messageHandler.getPendingGroup(groupId);
            if(group != null) {
                group.markConnectionReady(connectionId);
                if(group.isConnectionReady()) {
                    group.markReady(group.selfUuid);
                    group.broadcast("CONNECTION_READY");
                    MsgEncryptionMod.messageHandler.checkGroupReady(groupId);
                }
            }
        }
    }

    /**
     * Starts the format switch traced in handleMessage.
     */
    public void sendFormatChangeRequest(PeerTransportFormat format) {
        class_2487 req = new class_2487();
        req.method_10582("transportFormat", format.name());
        sendHandshakeData("FORMAT_CHANGE_REQ", req);
    }

    /**
     * Sent by the side that received FORMAT_CHANGE_REQ.
     */
    public void sendFormatChangeResponse(PeerTransportFormat format) {
        class_2487 req = new class_2487();
        req.method_10582("transportFormat", format.name());
        sendHandshakeData("FORMAT_CHANGE_ACCEPT_REQ", req);
    }

    /**
     * Sent by the requester, and closes the switch on the other side.
     */
    public void sendFormatChangeAcceptResponse(PeerTransportFormat format) {
        class_2487 req = new class_2487();
        req.method_10582("transportFormat", format.name());
        sendHandshakeData("FORMAT_CHANGE_RESP", req);
    }

    /**
     * The raw encoded public key is stored as a byte array under publicKey.
     */
    public void sendConnectionPublicKey(byte[] publicKey) {
        class_2487 req = new class_2487();
        req.method_10570("publicKey", publicKey);
        sendHandshakeData("PUBLIC_KEY", req);
    }

    public void sendConnectionVerification(byte[] verificationData) {
        class_2487 req = new class_2487();
        req.method_10570("verification", verificationData);
        sendHandshakeData("VERIFICATION_DATA", req);
    }

    public void sendConnectionKeyExchangeFailure() {
        class_2487 req = new class_2487();
        req.method_10582("status", "KEY_EXCHANGE_FAILED");
        sendHandshakeData("STATUS", req);
    }

    public void sendConnectionKeyExchangeSuccess() {
        class_2487 req = new class_2487();
        req.method_10582("status", "KEY_EXCHANGE_SUCCESS");
        sendHandshakeData("STATUS", req);
    }

    /**
     * Makes the peer run startKeyExchange and leaves the local state unchanged.
     */
    public void sendConnectionStartKeyExchange() {
        class_2487 req = new class_2487();
        req.method_10582("status", "START_KEY_EXCHANGE");
        sendHandshakeData("STATUS", req);
    }

    public void sendConnectionKeyGenerated() {
        class_2487 req = new class_2487();
        req.method_10582("status", "KEYS_GENERATED");
        sendHandshakeData("STATUS", req);
    }
}
