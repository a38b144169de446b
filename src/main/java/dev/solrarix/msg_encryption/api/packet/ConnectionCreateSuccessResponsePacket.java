/*
 * Pairs a request id with the UUID of a connection: a four-byte int followed by the UUID as two
 * longs, 20 bytes in all.
 */
package dev.solrarix.msg_encryption.api.packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.UUID;

public record ConnectionCreateSuccessResponsePacket(int requestId, UUID connectionId) implements Packet {

	public static ConnectionCreateSuccessResponsePacket fromBinary(DataInputStream input) throws IOException {
		// Because arguments are evaluated left to right, the int is read before the two longs,
		// mirroring toBinaryData.
		return new ConnectionCreateSuccessResponsePacket(input.readInt(), new UUID(input.readLong(), input.readLong()));
	}

	@Override
	public void toBinaryData(DataOutputStream output) throws IOException {
		output.writeInt(requestId);
		output.writeLong(connectionId.getMostSignificantBits());
		output.writeLong(connectionId.getLeastSignificantBits());
	}

	@Override
	public PacketType type() {
		return PacketType.CONNECTION_CREATE_SUCCESS_RESPONSE;
	}
}
