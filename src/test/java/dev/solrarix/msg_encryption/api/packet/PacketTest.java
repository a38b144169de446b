/*
 * Encodes each packet the way MessageHandler.sendPacket frames it, a type id byte followed by the
 * packet's own fields, and decodes it with Packet.fromBinary. The round-trip test builds as many
 * samples as PacketType has values and compares the re-encoded bytes, so any field that decoding
 * drops or reorders shows up as a byte difference. The second test checks that an unknown type
 * byte, a bad frame and a wrong hash length each throw.
 */
package dev.solrarix.msg_encryption.api.packet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dev.solrarix.msg_encryption.api.ClientState;
import dev.solrarix.msg_encryption.api.PlayerStatus;
import dev.solrarix.msg_encryption.api.TransportFormat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class PacketTest {

	// The type byte first, then the packet's fields, as MessageHandler.sendPacket writes them.
	private static byte[] encode(Packet packet) throws IOException {
		var bout = new ByteArrayOutputStream();
		var out = new DataOutputStream(bout);
		out.writeByte(packet.type().id());
		packet.toBinaryData(out);
		return bout.toByteArray();
	}

	private static Packet decode(byte[] data) throws IOException {
		return Packet.fromBinary(new DataInputStream(new ByteArrayInputStream(data)));
	}

	@Test
	void everyPacketTypeDecodesToWhatWasEncoded() throws IOException {
		var id = UUID.randomUUID();
		// 20 bytes, a length the status request accepts (19 is rejected below); the nonzero byte
		// makes a shifted or lost byte visible.
		var hash = new byte[20];
		hash[3] = 7;
		List<Packet> packets = List.of(
				new ClientInfoPacket("2.1.0", "1.21.10", "messages.example", true, TransportFormat.BINARY_V1),
				new AuthRequestPacket("token"),
				new AuthFailureResponsePacket(),
				new AuthSuccessResponsePacket("Alice", id, true),
				new ClientStatePacket(ClientState.IN_MENU),
				new ConnectionClosePacket(id),
				new PlayerStatusRequestPacket(3, hash, null),
				new PlayerStatusResponsePacket(4, PlayerStatus.ON_GATEWAY_AWAY),
				new ConnectionCreateRequestPacket(5, null, hash),
				new ConnectionCreateFailureResponsePacket(6),
				new ConnectionCreateSuccessResponsePacket(7, id),
				new HeartbeatPacket(-9L),
				new PrepareConnectionPacket(id, "Bob", UUID.randomUUID()),
				new ConnectionSendDataPacket(id, true, new byte[]{1, 2}),
				new ConnectionSendGroupDataPacket(List.of(id, UUID.randomUUID()), new byte[]{3}),
				new ConnectionDataPacket(id, UUID.randomUUID(), new byte[]{4, 5, 6}));
		// Fails when PacketType gains a value without a matching sample here.
		assertEquals(PacketType.values().length, packets.size());
		for(var packet : packets) {
			var decoded = decode(encode(packet));
			assertEquals(packet.type(), decoded.type());
			// Comparing re-encoded bytes checks every field without relying on the packets'
			// equals, and toString names the failing packet.
			assertArrayEquals(encode(packet), encode(decoded), packet.toString());
		}
		// A null hashedUsername must come back as null, not as an empty value.
		var request = (ConnectionCreateRequestPacket) decode(encode(new ConnectionCreateRequestPacket(5, null, hash)));
		assertEquals(null, request.hashedUsername());
		assertArrayEquals(hash, request.hashedUuid());
	}

	@Test
	void malformedInputIsRejected() {
		// A type byte that matches no PacketType fails with NullPointerException.
		assertThrows(NullPointerException.class, () -> decode(new byte[]{(byte) 200}));
		assertThrows(IllegalStateException.class, () -> decode(new byte[]{7, 0, 0, 0, 1, 9}));
		// The 19-byte hash is refused in the constructor, before any encoding.
		assertThrows(IllegalArgumentException.class, () -> new PlayerStatusRequestPacket(1, new byte[19], null));
	}
}
