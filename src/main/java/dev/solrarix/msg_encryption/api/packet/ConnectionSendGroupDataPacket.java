/*
 * Carries one payload for a list of connection UUIDs: a four-byte count, that many 16-byte UUIDs,
 * then a four-byte length followed by the payload.
 */
package dev.solrarix.msg_encryption.api.packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public record ConnectionSendGroupDataPacket(List<UUID> connectionIds, byte[] data) implements Packet {

	public static ConnectionSendGroupDataPacket fromBinary(DataInputStream input) throws IOException {
		// A count of zero or less means the loop never runs, which yields an empty list.
		int connectionIdCount = input.readInt();
		var connectionIds = new ArrayList<UUID>();
		for(int i = 0; i < connectionIdCount; i++) {
			connectionIds.add(new UUID(input.readLong(), input.readLong()));
		}
		return new ConnectionSendGroupDataPacket(connectionIds, input.readNBytes(input.readInt()));
	}

	@Override
	public void toBinaryData(DataOutputStream output) throws IOException {
		// For example, two ids and a 5-byte payload give a body of 4 + 32 + 4 + 5 = 45 bytes.
		output.writeInt(connectionIds.size());
		for(var connectionId : connectionIds) {
			output.writeLong(connectionId.getMostSignificantBits());
			output.writeLong(connectionId.getLeastSignificantBits());
		}
		output.writeInt(data.length);
		output.write(data);
	}

	@Override
	public PacketType type() {
		return PacketType.CONNECTION_SEND_GROUP_DATA;
	}
}
