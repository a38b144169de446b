/*
 * Carries no fields: the body is empty, so toBinaryData writes nothing and fromBinary reads no
 * bytes after the opcode that Packet.fromBinary has already consumed.
 */
package dev.solrarix.msg_encryption.api.packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public record AuthFailureResponsePacket() implements Packet {

	public static AuthFailureResponsePacket fromBinary(DataInputStream input) throws IOException {
		return new AuthFailureResponsePacket();
	}

	@Override
	public void toBinaryData(DataOutputStream output) throws IOException {
	}

	@Override
	public PacketType type() {
		return PacketType.AUTH_FAILURE_RESPONSE;
	}
}
