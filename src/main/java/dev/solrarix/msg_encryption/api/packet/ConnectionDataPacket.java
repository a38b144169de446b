/*
 * Carries a payload tagged with a connection UUID and a source UUID, laid out as the two UUIDs,
 * then a four-byte length, then the payload bytes.
 */
package dev.solrarix.msg_encryption.api.packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.UUID;

public record ConnectionDataPacket(UUID connectionId, UUID source, byte[] data) implements Packet {

	public static ConnectionDataPacket fromBinary(DataInputStream input) throws IOException {
		// The length is read just before readNBytes uses it. A negative length throws
		// IllegalArgumentException, and a truncated stream gives a shorter array without an error.
		return new ConnectionDataPacket(new UUID(input.readLong(), input.readLong()), new UUID(input.readLong(), input.readLong()), input.readNBytes(input.readInt()));
	}

	@Override
	public void toBinaryData(DataOutputStream output) throws IOException {
		output.writeLong(connectionId.getMostSignificantBits());
		output.writeLong(connectionId.getLeastSignificantBits());
		output.writeLong(source.getMostSignificantBits());
		output.writeLong(source.getLeastSignificantBits());
		// For example, a 3-byte payload gives a 39-byte body (16 + 16 + 4 + 3).
		output.writeInt(data.length);
		output.write(data);
	}

	@Override
	public PacketType type() {
		return PacketType.CONNECTION_DATA;
	}
}
