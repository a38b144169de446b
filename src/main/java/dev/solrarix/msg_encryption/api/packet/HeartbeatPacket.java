/*
 * The body is the unique value as a single big-endian long, so every heartbeat body is exactly
 * eight bytes.
 */
package dev.solrarix.msg_encryption.api.packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public record HeartbeatPacket(long unique) implements Packet {

	public static HeartbeatPacket fromBinary(DataInputStream input) throws IOException {
		return new HeartbeatPacket(input.readLong());
	}

	@Override
	public void toBinaryData(DataOutputStream output) throws IOException {
		output.writeLong(unique);
	}

	@Override
	public PacketType type() {
		return PacketType.HEARTBEAT;
	}
}
