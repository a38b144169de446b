/*
 * Runs a full key exchange between two DirectConnection objects in one process. It replaces the
 * mod's MessageHandler with one that queues every outgoing payload, then drains that queue first
 * in, first out. The self field names whichever side is acting. The fake handler reports it as the
 * local UUID and routes each payload to the other end, so self must be set before each call into a
 * connection. The test checks that data Bob sends on reaching KEY_VALIDATION, while Alice is still
 * exchanging keys, reaches Alice's handler exactly once and both ends end ESTABLISHED.
 */
package dev.solrarix.msg_encryption.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.solrarix.msg_encryption.MessageHandler;
import dev.solrarix.msg_encryption.MsgEncryptionMod;
import dev.solrarix.msg_encryption.config.ModConfig;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import me.shedaniel.autoconfig.AutoConfig;
import me.shedaniel.autoconfig.serializer.GsonConfigSerializer;

import net.minecraft.class_2487;
import net.minecraft.class_310;
import net.minecraft.class_320;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Both ends of one direct connection in one process, joined in order the way the service relays
class DirectConnectionTest {
	/**
	 * One queued payload: the end that receives it, the sender's UUID and the raw bytes.
	 */
	private record Delivery(DirectConnection to, UUID source, byte[] data) {}

	private final UUID alice = UUID.randomUUID();
	private final UUID bob = UUID.randomUUID();
	private final ArrayDeque<Delivery> relay = new ArrayDeque<>();
	private DirectConnection aliceEnd;
	private DirectConnection bobEnd;
	private UUID self;

	@BeforeAll
	static void startClient() {
		AutoConfig.register(ModConfig.class, GsonConfigSerializer::new);
		new class_310(new class_320("Alice"));
	}

	@Test
	void dataSentDuringTheKeyExchangeArrivesOnceEstablished() {
		// Assigns the static handler, which stays in place after this test ends.
		MsgEncryptionMod.messageHandler = new MessageHandler() {
			@Override
			public UUID getUuid() {
				return self;
			}

			@Override
			public void sendConnectionData(UUID connectionId, byte[] data, boolean includeSelf) {
				// includeSelf is ignored; every payload goes to the end that is not self.
				relay.add(new Delivery(self.equals(alice) ? bobEnd : aliceEnd, self, data));
			}
		};
		var connectionId = UUID.randomUUID();
		// Both ends share one connection id, and each names the other player as its peer.
		aliceEnd = new DirectConnection(connectionId, new Participant("Bob", bob));
		bobEnd = new DirectConnection(connectionId, new Participant("Alice", alice));
		var received = new ArrayList<String>();
		aliceEnd.registerMessageType("test:text", (connection, message) -> received.add(message.data().method_68564("text", "")));

		// Alice dials as getDirectConnection does
		self = alice;
		// These calls only queue payloads; nothing is handled until the loop below drains the
		// relay.
		aliceEnd.sendFormatChangeRequest(PeerTransportFormat.SNBT);
		aliceEnd.sendConnectionStartKeyExchange();
		aliceEnd.startKeyExchange();
		var sent = false;
		// The loop ends once a delivery produces no further payload.
		while(!relay.isEmpty()) {
			var delivery = relay.poll();
			// Setting self to the recipient first routes any reply back to the sender.
			self = delivery.to() == aliceEnd ? alice : bob;
			delivery.to().handleMessage(delivery.source(), delivery.data());
			// Bob sends as soon as he holds the shared key, while Alice is still exchanging keys
			if(!sent && bobEnd.getState() == DirectConnectionState.KEY_VALIDATION) {
				var data = new class_2487();
				data.method_10582("text", "early");
				bobEnd.sendData("test:text", data, false);
				sent = true;
			}
		}
		assertEquals(DirectConnectionState.ESTABLISHED, aliceEnd.getState());
		assertEquals(DirectConnectionState.ESTABLISHED, bobEnd.getState());
		assertEquals(List.of("early"), received);
	}
}
