/*
 * Encodes a username, a UUID and a first-time flag in a fixed order: a writeUTF string, then the
 * UUID as two big-endian longs, then one boolean byte.
 */
package dev.solrarix.msg_encryption.api.packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.UUID;

public record AuthSuccessResponsePacket(String username, UUID uuid, boolean firstTime) implements Packet {

	public static AuthSuccessResponsePacket fromBinary(DataInputStream input) throws IOException {
		// Java evaluates arguments left to right, so the first readLong is the most significant
		// half, which matches the write order in toBinaryData.
		return new AuthSuccessResponsePacket(input.readUTF(), new UUID(input.readLong(), input.readLong()), input.readBoolean());
	}

	@Override
	public void toBinaryData(DataOutputStream output) throws IOException {
		output.writeUTF(username);
		output.writeLong(uuid.getMostSignificantBits());
		output.writeLong(uuid.getLeastSignificantBits());
		output.writeBoolean(firstTime);
	}

	@Override
	public PacketType type() {
		return PacketType.AUTH_SUCCESS_RESPONSE;
	}
}
