/*
 * Shared sending and stats contract for connections such as GroupConnection. Implementers supply
 * getStats and the three-argument class_2487 sendData. The other overloads default includeSelf to
 * true or convert a JsonObject through NbtConverter.jsonToNbt.
 */
package dev.solrarix.msg_encryption.api;

import com.google.gson.JsonObject;

import dev.solrarix.msg_encryption.stats.ConnectionStats;

import net.minecraft.class_2487;

public interface CommonConnection {
	ConnectionStats getStats();

	void sendData(String op, class_2487 data, boolean includeSelf);

	// no need to implement this
	default void sendData(String op, class_2487 data) {
		sendData(op, data, true);
	}

	@Deprecated
	default void sendData(String op, JsonObject data, boolean includeSelf) {
		sendData(op, (class_2487) NbtConverter.jsonToNbt(data), includeSelf);
	}

	@Deprecated
	default void sendData(String op, JsonObject data) {
		sendData(op, data, true);
	}
}
