/*
 * Describes the client in five fields: three writeUTF strings for mod version, game version and
 * host, a reconnect flag byte, and one byte for the transport format. fromBinary and toBinaryData
 * must keep the same field order and the same format codes, or every field after a mismatch is
 * misread.
 */
package dev.solrarix.msg_encryption.api.packet;

import dev.solrarix.msg_encryption.api.TransportFormat;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public record ClientInfoPacket(String modVersion, String minecraftVersion, String host, boolean isReconnecting, TransportFormat transportFormat) implements Packet {

	public static ClientInfoPacket fromBinary(DataInputStream input) throws IOException {
		String modVersion = input.readUTF();
		String minecraftVersion = input.readUTF();
		String host = input.readUTF();
		boolean isReconnecting = input.readBoolean();

		// The unsigned read yields 0 to 255, but only 0 (JSON) and 1 (BINARY_V1) are accepted. Any
		// other value, such as 2, throws IllegalStateException rather than falling back to a
		// default.
		int read = input.readUnsignedByte();
		TransportFormat transportFormat = switch(read) {
			case 0 -> TransportFormat.JSON;
			case 1 -> TransportFormat.BINARY_V1;
			default -> throw new IllegalStateException("invalid transport format: " + read);
		};

		return new ClientInfoPacket(modVersion, minecraftVersion, host, isReconnecting, transportFormat);
	}

	@Override
	public void toBinaryData(DataOutputStream output) throws IOException {
		output.writeUTF(modVersion);
		output.writeUTF(minecraftVersion);
		output.writeUTF(host);
		output.writeBoolean(isReconnecting);
		// These byte codes must stay in step with the decoding switch in fromBinary.
		switch(transportFormat) {
			case JSON -> output.writeByte(0);
			case BINARY_V1 -> output.writeByte(1);
		}
	}

	@Override
	public PacketType type() {
		return PacketType.CLIENT_INFO;
	}
}
