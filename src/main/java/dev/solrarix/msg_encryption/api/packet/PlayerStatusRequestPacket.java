/*
 * Holds a request id and an optional 20-byte hashed username and hashed UUID. The body begins with
 * a flags byte, where bit 0 marks the username hash and bit 1 marks the UUID hash, followed by the
 * id and then only the hashes that are present.
 */
package dev.solrarix.msg_encryption.api.packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public record PlayerStatusRequestPacket(int requestId, byte[] hashedUsername, byte[] hashedUuid) implements Packet {

	/**
	 * Either hash may be null, but a hash that is present must be exactly 20 bytes. This also
	 * rejects the shorter array that readNBytes returns at end of stream.
	 */
	public PlayerStatusRequestPacket {
		if(hashedUsername != null && hashedUsername.length != 20) {
			throw new IllegalArgumentException("hashedUsername must be of length 20");
		}
		if(hashedUuid != null && hashedUuid.length != 20) {
			throw new IllegalArgumentException("hashedUuid must be of length 20");
		}
	}

	public static PlayerStatusRequestPacket fromBinary(DataInputStream input) throws IOException {
		int usageFlags = input.readUnsignedByte();

		int requestId = input.readInt();
		// Flag bits above bit 1 are ignored when reading.
		byte[] hashedUsername = ((usageFlags & 1) != 0) ? input.readNBytes(20) : null;
		byte[] hashedUuid = ((usageFlags & 2) != 0) ? input.readNBytes(20) : null;

		return new PlayerStatusRequestPacket(requestId, hashedUsername, hashedUuid);
	}

	@Override
	public void toBinaryData(DataOutputStream output) throws IOException {
		// For example, with only the username hash the flags are 1 and the body is 25 bytes (1 + 4
		// + 20). With both hashes the flags are 3 and the body is 45 bytes.
		int usageFlags = (hashedUsername != null ? 1 : 0) | (hashedUuid != null ? 2 : 0);
		output.writeByte(usageFlags);

		output.writeInt(requestId);
		if(hashedUsername != null) {
			output.write(hashedUsername);
		}
		if(hashedUuid != null) {
			output.write(hashedUuid);
		}
	}

	@Override
	public PacketType type() {
		return PacketType.PLAYER_STATUS_REQUEST;
	}
}
