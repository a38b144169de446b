/*
 * Carries a connection UUID, a username and a user UUID, in that order: 16 bytes, then a writeUTF
 * string with its two-byte length, then 16 more bytes.
 */
package dev.solrarix.msg_encryption.api.packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.UUID;

public record PrepareConnectionPacket(UUID connectionId, String username, UUID uuid) implements Packet {

	public static PrepareConnectionPacket fromBinary(DataInputStream input) throws IOException {
		// Left-to-right argument evaluation makes these reads follow the write order. Reordering
		// the arguments would misread the fields.
		return new PrepareConnectionPacket(new UUID(input.readLong(), input.readLong()), input.readUTF(), new UUID(input.readLong(), input.readLong()));
	}

	@Override
	public void toBinaryData(DataOutputStream output) throws IOException {
		output.writeLong(connectionId.getMostSignificantBits());
		output.writeLong(connectionId.getLeastSignificantBits());
		output.writeUTF(username);
		output.writeLong(uuid.getMostSignificantBits());
		output.writeLong(uuid.getLeastSignificantBits());
	}

	@Override
	public PacketType type() {
		return PacketType.PREPARE_CONNECTION;
	}
}
