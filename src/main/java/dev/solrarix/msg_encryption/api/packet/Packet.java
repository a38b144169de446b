/*
 * Defines what every packet provides, its type and a body writer, and decodes a stream into the
 * matching record. fromBinary reads a one-byte opcode, maps it through PacketType.fromId and
 * passes the rest of the stream to that record's fromBinary. toBinaryData writes only the body, so
 * for fromBinary to read a packet back, the writer must first emit type().id() as one byte.
 */
package dev.solrarix.msg_encryption.api.packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public interface Packet {

	static Packet fromBinary(DataInputStream input) throws IOException {
		// The unsigned read gives a value from 0 to 255. An opcode with no PacketType, such as 16,
		// reaches case null and throws NullPointerException with the opcode in the message.
		int op = input.readUnsignedByte();

		return switch(PacketType.fromId(op)) {
			case null -> throw new NullPointerException("unknown opcode received: " + op);
			case CLIENT_INFO -> ClientInfoPacket.fromBinary(input);
			case AUTH_REQUEST -> AuthRequestPacket.fromBinary(input);
			case AUTH_FAILURE_RESPONSE -> AuthFailureResponsePacket.fromBinary(input);
			case AUTH_SUCCESS_RESPONSE -> AuthSuccessResponsePacket.fromBinary(input);
			case CLIENT_STATE -> ClientStatePacket.fromBinary(input);
			case CONNECTION_CLOSE -> ConnectionClosePacket.fromBinary(input);
			case PLAYER_STATUS_REQUEST -> PlayerStatusRequestPacket.fromBinary(input);
			case PLAYER_STATUS_RESPONSE -> PlayerStatusResponsePacket.fromBinary(input);
			case CONNECTION_CREATE_REQUEST -> ConnectionCreateRequestPacket.fromBinary(input);
			case CONNECTION_CREATE_FAILURE_RESPONSE -> ConnectionCreateFailureResponsePacket.fromBinary(input);
			case CONNECTION_CREATE_SUCCESS_RESPONSE -> ConnectionCreateSuccessResponsePacket.fromBinary(input);
			case HEARTBEAT -> HeartbeatPacket.fromBinary(input);
			case PREPARE_CONNECTION -> PrepareConnectionPacket.fromBinary(input);
			case CONNECTION_SEND_DATA -> ConnectionSendDataPacket.fromBinary(input);
			case CONNECTION_SEND_GROUP_DATA -> ConnectionSendGroupDataPacket.fromBinary(input);
			case CONNECTION_DATA -> ConnectionDataPacket.fromBinary(input);
		};
	}


	void toBinaryData(DataOutputStream output) throws IOException;

	PacketType type();

}
