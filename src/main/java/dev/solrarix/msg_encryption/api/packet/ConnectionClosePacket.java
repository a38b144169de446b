/*
 * Names the connection to close by its UUID, written as 16 bytes with the most significant long
 * first and the least significant long second.
 */
package dev.solrarix.msg_encryption.api.packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.UUID;

public record ConnectionClosePacket(UUID connectionId) implements Packet {

	public static ConnectionClosePacket fromBinary(DataInputStream input) throws IOException {
		// Arguments are evaluated left to right, so the two reads match the write order.
		return new ConnectionClosePacket(new UUID(input.readLong(), input.readLong()));
	}

	@Override
	public void toBinaryData(DataOutputStream output) throws IOException {
		output.writeLong(connectionId.getMostSignificantBits());
		output.writeLong(connectionId.getLeastSignificantBits());
	}

	@Override
	public PacketType type() {
		return PacketType.CONNECTION_CLOSE;
	}
}
