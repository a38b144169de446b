/*
 * Contract for the client's link to the message server. It covers the socket lifecycle (setSocket,
 * handleOpen, handleData, then close or handleClose), direct connections, groups, player status
 * and sending connection data. getConnection and createGroup answer through callbacks, while
 * getPlayerStatus and createConnection answer through a CompletableFuture.
 */
package dev.solrarix.msg_encryption.api;

import dev.solrarix.msg_encryption.stats.MessageHandlerStats;

import java.io.DataOutputStream;
import java.net.Socket;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

// abstraction
public interface IMessageHandler {

	MessageHandlerStats getStats();

	UUID getUuid();

	void setSocket(Socket socket, DataOutputStream output);

	void handleOpen();

	void handleData(byte[] data);

	void handleClose(boolean reconnect, boolean showNotification);

	void close(boolean reconnect, boolean showNotification);

	void handleConnectionStatus(DirectConnection connection, boolean success);

	void getConnection(UUID connectionId, Consumer<DirectConnection> success, Runnable failure);

	void closeConnection(UUID connectionId);

	void createGroup(List<UUID> players, Consumer<GroupConnection> success, Runnable failure);

	GroupConnection getGroup(UUID groupId);

	CompletableFuture<PlayerStatus> getPlayerStatus(String username, UUID uuid);

	CompletableFuture<DirectConnection> createConnection(String username, UUID uuid);

	void sendConnectionData(UUID connectionId, byte[] data, boolean includeSelf);

	/**
	 * GroupConnection sends one ciphertext to all of its connection ids through this method.
	 */
	void sendConnectionDataGroup(List<UUID> connectionIds, byte[] data);

	boolean isConnected();
}
