/*
 * Pairs a request id with a player status: a four-byte int, then one status byte where 0 is
 * UNAVAILABLE, 1 is OFF_GATEWAY, 2 is ON_GATEWAY_AWAY and 3 is ON_GATEWAY.
 */
package dev.solrarix.msg_encryption.api.packet;

import dev.solrarix.msg_encryption.api.PlayerStatus;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public record PlayerStatusResponsePacket(int requestId, PlayerStatus status) implements Packet {

	public static PlayerStatusResponsePacket fromBinary(DataInputStream input) throws IOException {
		int requestId = input.readInt();

		// Byte values from 4 to 255 throw IllegalStateException.
		int read = input.readUnsignedByte();
		PlayerStatus status = switch(read) {
			case 0 -> PlayerStatus.UNAVAILABLE;
			case 1 -> PlayerStatus.OFF_GATEWAY;
			case 2 -> PlayerStatus.ON_GATEWAY_AWAY;
			case 3 -> PlayerStatus.ON_GATEWAY;
			default -> throw new IllegalStateException("invalid player status: " + read);
		};

		return new PlayerStatusResponsePacket(requestId, status);
	}

	@Override
	public void toBinaryData(DataOutputStream output) throws IOException {
		output.writeInt(requestId);
		// These codes must match the ones in fromBinary, or a status would decode as a different
		// one after a round trip.
		switch(status) {
			case UNAVAILABLE -> output.writeByte(0);
			case OFF_GATEWAY -> output.writeByte(1);
			case ON_GATEWAY_AWAY -> output.writeByte(2);
			case ON_GATEWAY -> output.writeByte(3);
		}
	}

	@Override
	public PacketType type() {
		return PacketType.PLAYER_STATUS_RESPONSE;
	}
}
