/*
 * Carries a payload for one connection UUID plus an includeSelf flag, laid out as the UUID (16
 * bytes), the flag byte, a four-byte length and then the payload.
 */
package dev.solrarix.msg_encryption.api.packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.UUID;

public record ConnectionSendDataPacket(UUID connectionId, boolean includeSelf, byte[] data) implements Packet {

	public static ConnectionSendDataPacket fromBinary(DataInputStream input) throws IOException {
		return new ConnectionSendDataPacket(new UUID(input.readLong(), input.readLong()), input.readBoolean(), input.readNBytes(input.readInt()));
	}

	@Override
	public void toBinaryData(DataOutputStream output) throws IOException {
		output.writeLong(connectionId.getMostSignificantBits());
		output.writeLong(connectionId.getLeastSignificantBits());
		output.writeBoolean(includeSelf);
		// The length prefix lets fromBinary read exactly data.length bytes. For example, 10
		// payload bytes give a 31-byte body (16 + 1 + 4 + 10).
		output.writeInt(data.length);
		output.write(data);
	}

	@Override
	public PacketType type() {
		return PacketType.CONNECTION_SEND_DATA;
	}
}
