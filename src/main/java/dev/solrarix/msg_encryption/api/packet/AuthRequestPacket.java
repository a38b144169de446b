/*
 * Holds one token string, written by writeUTF as a two-byte length plus modified UTF-8 bytes and
 * read back by readUTF.
 */
package dev.solrarix.msg_encryption.api.packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public record AuthRequestPacket(String token) implements Packet {

	public static AuthRequestPacket fromBinary(DataInputStream input) throws IOException {
		return new AuthRequestPacket(input.readUTF());
	}

	@Override
	public void toBinaryData(DataOutputStream output) throws IOException {
		// writeUTF throws UTFDataFormatException if the encoded token is longer than 65535 bytes.
		output.writeUTF(token);
	}

	@Override
	public PacketType type() {
		return PacketType.AUTH_REQUEST;
	}
}
