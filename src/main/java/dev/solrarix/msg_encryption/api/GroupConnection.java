/*
 * Encrypted channel for a group. The constructor hashes all participants' per-connection keys into
 * one AES key, looks up the group's connection ids from MsgEncryptionMod.messageHandler and fires
 * GroupConnectionStartedEvent. sendData wraps op and data in one object, serializes it, encrypts
 * it once with AES-GCM and sends the same bytes to every connection id. handleData reverses this,
 * counts bytes, tears the group down on DISBAND_GROUP and passes the data to the executor
 * registered for the op. messageHandler must be set and the config registered before construction.
 */
package dev.solrarix.msg_encryption.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import dev.solrarix.msg_encryption.MsgEncryptionMod;
import dev.solrarix.msg_encryption.config.ModConfig;
import dev.solrarix.msg_encryption.events.GroupConnectionEndedEvent;
import dev.solrarix.msg_encryption.events.GroupConnectionStartedEvent;
import dev.solrarix.msg_encryption.stats.ConnectionStats;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import me.shedaniel.autoconfig.AutoConfig;

import net.minecraft.class_124;
import net.minecraft.class_2487;
import net.minecraft.class_2507;
import net.minecraft.class_2561;
import net.minecraft.class_5250;
import net.minecraft.class_7591;

public class GroupConnection implements CommonConnection {
	private static final Gson GSON = new GsonBuilder().create();
	public final UUID groupId;
	public final List<Participant> participants;
	/**
	 * Fetched once in the constructor; every send goes to these ids, and DISBAND_GROUP closes
	 * them.
	 */
	private final List<UUID> connectionIds;
	private final SecretKey key;
	/**
	 * handleData parses with recvFormat what sendData produced with sendFormat, and includeSelf
	 * feeds one into the other, so the two must match.
	 */
	private final PeerTransportFormat sendFormat = PeerTransportFormat.JSON;
	private final PeerTransportFormat recvFormat = PeerTransportFormat.JSON;

	// stats
	private final HashMap<String, Integer> recvSizes = new HashMap<>();
	/**
	 * Both stats maps sum encrypted lengths per op, with the IV and tag included; with
	 * includeSelf, one message is counted in both maps.
	 */
	private final HashMap<String, Integer> sentSizes = new HashMap<>();

	@Override
	public ConnectionStats getStats() {
		return new ConnectionStats(new HashMap<>(recvSizes), new HashMap<>(sentSizes));
	}

	public GroupConnection(UUID groupId, Participant[] participants, HashMap<UUID, SecretKey> secretKeys) {
		this.groupId = groupId;
		this.participants = Arrays.stream(participants).toList();
		// Sorting by UUID makes every participant concatenate the keys in the same order, whatever
		// the HashMap order, so all of them derive the same group key.
		var sortedKeys = new ArrayList<>(secretKeys.entrySet());
		sortedKeys.sort(Map.Entry.comparingByKey());
		var longKeyList = sortedKeys.stream().map((x) -> x.getValue().getEncoded()).toList();
		var longKeyLength = longKeyList.stream().map((x) -> x.length).reduce(0, Integer::sum);
		var longKey = new byte[longKeyLength];
		int index = 0;
		for(var key : longKeyList) {
			System.arraycopy(key, 0, longKey, index, key.length);
			index += key.length;
		}
		try {
			var hash = MessageDigest.getInstance("SHA-256");
			hash.update(longKey);
			// SHA-256 always yields 32 bytes, which is an AES-256 key; three 32-byte keys give a
			// 96-byte input and still a 32-byte key.
			var shortKey = hash.digest();
			key = new SecretKeySpec(shortKey, "AES");
			connectionIds = MsgEncryptionMod.messageHandler.getGroupConnections(groupId);
			ModConfig modConfig = AutoConfig.getConfigHolder(ModConfig.class).getConfig();
			if(modConfig.displayShortVerificationKey) {
				// Short code for participants to compare: the digest is read as a signed number,
				// the sign is dropped and the last 8 digits are kept, so ...1234567890 shows as
				// 34567890.
				String num = new BigInteger(shortKey).toString();
				if(num.startsWith("-")) {
					num = num.substring(1);
				}
				num = num.substring(num.length() - 8);
				// This client's own UUID is filtered out, so the text names only the other
				// participants.
				var formattedParticipants = Arrays.stream(participants).filter((x) -> !x.uuid().equals(MsgEncryptionMod.messageHandler.getUuid())).map(Participant::username).collect(Collectors.joining(", "));
				class_5250 chatMessage = class_2561.method_43469("epme.chat.display_verification_key_group", class_2561.method_43470(formattedParticipants).method_27692(class_124.field_1056), class_2561.method_43470(num).method_27692(class_124.field_1065)).method_27692(class_124.field_1075);
				MsgEncryptionMod.addMessage(chatMessage, modConfig.showEncryptedMessageIndicator ? new class_7591(0xb0b0, null, class_2561.method_43469("epme.chat.indicator", formattedParticipants), null) : null);
			}
			// Fired only after the key and connectionIds are set, so listeners can send at once.
			GroupConnectionStartedEvent.EVENT.invoker().execute(this);
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * One executor per op; registering the same op again replaces the earlier one.
	 */
	private final HashMap<String, BiConsumer<GroupConnection, ConnectionMessage>> messageTypes = new HashMap<>();

	public void registerMessageType(String op, BiConsumer<GroupConnection, ConnectionMessage> executor) {
		messageTypes.put(op, executor);
	}

	public void handleData(UUID source, byte[] data) {
		// Decryption comes first: data with a wrong key or altered bytes fails the GCM tag check
		// and throws before anything is counted or dispatched.
		var decryptedData = decryptData(data);
		class_2487 obj = switch(recvFormat) {
			case JSON -> (class_2487) NbtConverter.jsonToNbt(GSON.fromJson(new String(decryptedData, StandardCharsets.UTF_8), JsonObject.class));
			case SNBT -> {
				try {
					yield class_2507.method_10627(new DataInputStream(new ByteArrayInputStream(decryptedData)));
				} catch(IOException e) {
					throw new RuntimeException(e);
				}
			}
		};
		var op = obj.method_68564("op", "");
		recvSizes.put(op, recvSizes.getOrDefault(op, 0) + data.length);
		// Both sides close every group connection and drop the group, and the op still reaches any
		// executor registered for DISBAND_GROUP.
		if("DISBAND_GROUP".equals(op)) {
			for(UUID connectionId : connectionIds) {
				MsgEncryptionMod.messageHandler.closeConnection(connectionId);
			}
			MsgEncryptionMod.messageHandler.removeGroup(groupId);
		}

		var executor = messageTypes.get(op);
		if(executor != null) {
			// The executor gets only the inner data entry, together with the sender's UUID.
			executor.accept(this, new ConnectionMessage(source, obj.method_68568("data")));
		}
	}

	@Override
	public void sendData(String op, class_2487 data, boolean includeSelf) {
		var obj = new class_2487();
		obj.method_10582("op", op);
		obj.method_10566("data", data);
		byte[] sentData = switch(sendFormat) {
			case JSON -> GSON.toJson(NbtConverter.nbtToJson(obj)).getBytes(StandardCharsets.UTF_8);
			case SNBT -> {
				var bout = new ByteArrayOutputStream();
				try(var out = new DataOutputStream(bout)) {
					class_2507.method_10628(obj, out);
				} catch(IOException e) {
					throw new RuntimeException(e);
				}
				yield bout.toByteArray();
			}
		};
		sentData = encryptData(sentData);
		sentSizes.put(op, sentSizes.getOrDefault(op, 0) + sentData.length);
		MsgEncryptionMod.messageHandler.sendConnectionDataGroup(connectionIds, sentData);
		for(UUID connectionId : connectionIds) {
			// Connections that getConnectionNow cannot return are skipped when send counts are
			// updated.
			var connection = MsgEncryptionMod.messageHandler.getConnectionNow(connectionId);
			if(connection != null) {
				connection.updateGroupSendCount(sentData.length);
			}
		}
		if(includeSelf) {
			// Loops the ciphertext back through decryption, so local executors run with this
			// client's own UUID as the source.
			handleData(MsgEncryptionMod.messageHandler.getUuid(), sentData);
		}
	}

	public void disbandGroup() {
		// The group is removed first, so the connections closed below find no group to disband
		// again. includeSelf is true, so this side also closes its connections.
		MsgEncryptionMod.messageHandler.removeGroup(groupId);
		sendData("DISBAND_GROUP", new class_2487(), true);
		// Fired after this side has already handled its own DISBAND_GROUP through the loop back.
		GroupConnectionEndedEvent.EVENT.invoker().execute(this);
	}

	private byte[] encryptData(byte[] data) {
		var ivBytes = new byte[12];
		// A fresh random 12-byte IV is used for each message, because GCM must never reuse an IV
		// with the same key.
		new SecureRandom().nextBytes(ivBytes);
		var gcmSpec = new GCMParameterSpec(128, ivBytes);
		try {
			var cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, key, gcmSpec);
			var encrypted = cipher.doFinal(data);

			// The layout is the IV, then the ciphertext with its 16-byte tag appended, so a
			// 50-byte payload becomes 12 + 50 + 16 = 78 bytes.
			var send = new byte[encrypted.length + ivBytes.length];
			System.arraycopy(ivBytes, 0, send, 0, ivBytes.length);
			System.arraycopy(encrypted, 0, send, ivBytes.length, encrypted.length);
			return send;
		} catch(NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException e) {
			throw new RuntimeException(e);
		}
	}

	private byte[] decryptData(byte[] data) {
		var iv = new byte[12];
		// Splits the layout written by encryptData: the first 12 bytes are the IV, and the rest is
		// ciphertext plus tag.
		System.arraycopy(data, 0, iv, 0, 12);
		var gcmSpec = new GCMParameterSpec(128, iv);
		try {
			var cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, key, gcmSpec);
			var input = new byte[data.length - 12];
			System.arraycopy(data, 12, input, 0, input.length);
			return cipher.doFinal(input);
		} catch(NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException e) {
			throw new RuntimeException(e);
		}
	}
}
