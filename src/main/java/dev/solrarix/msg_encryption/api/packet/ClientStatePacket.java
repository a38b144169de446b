/*
 * Carries one client state as a single byte, with 0 for PLAYING and 1 for IN_MENU, mapped the same
 * way in both directions.
 */
package dev.solrarix.msg_encryption.api.packet;

import dev.solrarix.msg_encryption.api.ClientState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public record ClientStatePacket(ClientState state) implements Packet {

	public static ClientStatePacket fromBinary(DataInputStream input) throws IOException {
		int read = input.readUnsignedByte();
		// Any other byte value, such as 2, throws IllegalStateException.
		ClientState state = switch (read) {
			case 0 -> ClientState.PLAYING;
			case 1 -> ClientState.IN_MENU;
			default -> throw new IllegalStateException("invalid client state: " + read);
		};
		return new ClientStatePacket(state);
	}

	@Override
	public void toBinaryData(DataOutputStream output) throws IOException {
		// The whole body is this one byte.
		switch(state) {
			case PLAYING -> output.writeByte(0);
			case IN_MENU -> output.writeByte(1);
		}
	}

	@Override
	public PacketType type() {
		return PacketType.CLIENT_STATE;
	}
}
