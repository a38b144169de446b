/*
 * The body is a single four-byte big-endian int holding the request id. fromBinary reads exactly
 * those four bytes and throws EOFException if fewer remain.
 */
package dev.solrarix.msg_encryption.api.packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public record ConnectionCreateFailureResponsePacket(int requestId) implements Packet {

	public static ConnectionCreateFailureResponsePacket fromBinary(DataInputStream input) throws IOException {
		return new ConnectionCreateFailureResponsePacket(input.readInt());
	}

	@Override
	public void toBinaryData(DataOutputStream output) throws IOException {
		output.writeInt(requestId);
	}

	@Override
	public PacketType type() {
		return PacketType.CONNECTION_CREATE_FAILURE_RESPONSE;
	}
}
