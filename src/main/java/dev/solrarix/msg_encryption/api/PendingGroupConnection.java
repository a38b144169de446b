package dev.solrarix.msg_encryption.api;

import dev.solrarix.msg_encryption.MsgEncryptionMod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * A group whose key agreement is still running. It becomes a GroupConnection once every member's
 * key is in and this side holds a ready GROUP_DATA connection to every other member.
 */
public class PendingGroupConnection {
	public final UUID selfUuid;
	public final UUID groupId;
	public final List<UUID> allPlayers;
	public final SecretKey selfKey;
	public final HashMap<UUID, SecretKey> allKeys = new HashMap<>();
	public final ArrayList<Participant> establishedPlayers = new ArrayList<>();
	public final Consumer<GroupConnection> successCallback;
	private final HashSet<UUID> readyConnections = new HashSet<>();
	private final HashSet<UUID> readyPlayers = new HashSet<>();

	public PendingGroupConnection(UUID selfUuid, UUID groupId, List<UUID> players, Consumer<GroupConnection> successCallback) {
		this.selfUuid = selfUuid;
		this.groupId = groupId;
		this.allPlayers = players;
		this.successCallback = successCallback;
		try {
			var keyGenerator = KeyGenerator.getInstance("AES");
			keyGenerator.init(256);
			selfKey = keyGenerator.generateKey();
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
		allKeys.put(selfUuid, selfKey);
		// A peer may have converted its GROUP_DATA connection before this group existed; its
		// GROUP_CONNECTION message was not counted then, so those connections count now.
		readyConnections.addAll(MsgEncryptionMod.messageHandler.getGroupConnections(groupId));
	}

	public void addKey(Participant source, byte[] key) {
		allKeys.put(source.uuid(), new SecretKeySpec(key, "AES"));
		establishedPlayers.add(source);
	}

	public void markReady(UUID player) {
		readyPlayers.add(player);
	}

	public void markConnectionReady(UUID connectionId) {
		readyConnections.add(connectionId);
	}

	public boolean isConnectionReady() {
		var connectedPlayers = new HashSet<UUID>();
		for(var connectionId : readyConnections) {
			var connection = MsgEncryptionMod.messageHandler.getConnectionNow(connectionId);
			if(connection != null && connection.getPurpose() == DirectConnectionPurpose.GROUP_DATA) {
				connectedPlayers.add(connection.recipient.uuid());
			}
		}
		for(var player : allPlayers) {
			if(!player.equals(selfUuid) && !connectedPlayers.contains(player)) {
				return false;
			}
		}
		return true;
	}

	public boolean isKeyReady() {
		return allKeys.keySet().containsAll(allPlayers) && isConnectionReady();
	}

	/**
	 * Sends GROUP_STATE to each other member over its DIRECT connection.
	 */
	public void broadcast(String state) {
		for(var player : allPlayers) {
			if(player.equals(selfUuid)) continue;
			MsgEncryptionMod.messageHandler.getDirectConnection(null, player, connection -> connection.sendGroupState(groupId, state), () -> {
			});
		}
	}
}
