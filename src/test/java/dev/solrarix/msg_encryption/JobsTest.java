package dev.solrarix.msg_encryption;

import static dev.solrarix.msg_encryption.Harness.client;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.solrarix.msg_encryption.Harness.Proc;
import dev.solrarix.msg_encryption.Harness.Service;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs of ../shared/JOBS.md, run as a player would: the service stand-in and clients with the
 * mod as separate processes, each client in its own game directory.
 */
class JobsTest {
	static Service service;
	@TempDir
	Path dir;

	@BeforeAll
	static void startService() throws Exception {
		service = new Service(2);
	}

	@AfterAll
	static void stopService() throws Exception {
		service.close();
	}

	/**
	 * Reusing a name reuses its game directory, which j1, j6 and j11 rely on to see state kept
	 * across a restart.
	 */
	private Proc player(String name, String players) throws Exception {
		return Harness.player(service, dir.resolve(name), name, players);
	}

	private static void join(Proc player) throws Exception {
		Harness.join(service, player);
	}

	/**
	 * Each call picks new ports that were free at the time, not the shared service's.
	 */
	private static List<String> unreachable() throws Exception {
		return List.of("-DEPME_SERVER_ADDRESS=127.0.0.1:" + Harness.freePort(), "-DEPME_API_URL=http://127.0.0.1:" + Harness.freePort());
	}

	/**
	 * Runs the system kill command on the process id, where STOP freezes the process and CONT
	 * resumes it.
	 */
	private static void signal(Proc proc, String signal) throws Exception {
		new ProcessBuilder("kill", "-" + signal, "" + proc.process.pid()).start().waitFor();
	}

	/**
	 * The first start prints the set-up notice and writes the config file. A second start in the
	 * same directory must show no notice within 500 ms.
	 */
	@Test
	void j1StartSignsInOnceAsFirstStart() throws Exception {
		try(var alice = player("J1a", "")) {
			alice.await("[chat] Encrypted messages are set up");
			assertTrue(Files.exists(dir.resolve("J1a/config/epme.json")));
		}
		try(var again = player("J1a", "")) {
			again.absent("Encrypted messages are set up", 500);
		}
	}

	/**
	 * Covers three cases: no service at all gives the disconnected toast, a bad preset token is
	 * refused, and a client frozen past the heartbeat is dropped by the service.
	 */
	@Test
	void j2ConnectionTrouble() throws Exception {
		try(var offline = client(dir.resolve("J2a"), unreachable(), "J2a", "")) {
			offline.await("[toast] Encrypted Messages | Disconnected from the message service.");
		}
		var refused = new java.util.ArrayList<>(service.properties());
		refused.add("-DEPME_ACCESS_TOKEN=not-a-token");
		try(var bob = client(dir.resolve("J2b"), refused, "J2b", "")) {
			bob.await("refused the sign-in");
			// The refused token was dropped, so joining connects with a fresh one.
			bob.send(":join");
			service.awaitCount("signed in: J2b ", 1);
		}
		try(var carol = player("J2c", "")) {
			signal(carol, "STOP");
			service.awaitCount("gone: J2c", 1);
			// After the resume the client must notice the loss, reconnect and sign in a second
			// time, so the service's count reaches 2. The reconnect is allowed 30 seconds.
			signal(carol, "CONT");
			carol.await("Connection lost, reconnecting...");
			carol.await("Reconnected to the message service.", 30);
			service.awaitCount("signed in: J2c ", 2);
		}
	}

	/**
	 * Sending to a player who has not joined a world gives "away", and sending works once they
	 * have joined. After bob leaves, /msg goes to the game server as plain text.
	 */
	@Test
	void j3JoinAndLeaveReportTheClientState() throws Exception {
		try(var alice = player("J3a", "J3b"); var bob = player("J3b", "J3a")) {
			join(alice);
			alice.send("/emsg J3b hi");
			alice.await("That player is away.");
			join(bob);
			alice.send("/emsg J3b hi");
			bob.await("[J3a -> me] hi");
			bob.send(":leave").await("[host] left");
			alice.send("/msg J3b bye").await("[server] /msg J3b bye");
		}
		// Started while the service is down, it connects on the next join.
		int port = Harness.freePort(), httpPort = Harness.freePort();
		var properties = List.of("-DEPME_SERVER_ADDRESS=127.0.0.1:" + port, "-DEPME_API_URL=http://127.0.0.1:" + httpPort);
		try(var carol = client(dir.resolve("J3c"), properties, "J3c", "")) {
			carol.await("Disconnected from the message service.");
			// The late service takes exactly the ports the client was started with, so only the
			// join makes it connect.
			try(var late = new Service(port, httpPort, 2, Harness.BASE.resolve("stubs/service/versions.txt"))) {
				carol.send(":join");
				late.awaitCount("signed in: J3c ", 1);
			}
		}
	}

	/**
	 * The &c in the typed text is not shown to either side, and the link is reported separately.
	 * Only the receiver hears the sound, and alice must hear none within 300 ms.
	 */
	@Test
	void j4EncryptedMessageAndItsErrors() throws Exception {
		try(var alice = player("J4a", "J4b"); var bob = player("J4b", "J4a"); var away = player("J4c", "")) {
			join(alice);
			join(bob);
			alice.send("/emsg J4b hi &cthere, see https://example.com/x");
			bob.await("[chat] [J4a -> me] hi there, see https://example.com/x [indicator: Encrypted message with J4a] [link: https://example.com/x]");
			bob.await("[sound] minecraft:entity.arrow.hit_player");
			alice.await("[chat] [me -> J4b] hi there, see https://example.com/x [indicator: Encrypted message with J4b]");
			alice.absent("[sound]", 300);
			alice.send("/emsg J4a me").await("You can't send a message to yourself.");
			alice.send("/emsg Nobody x").await("That player is not online.");
			alice.send("/emsg J4c x").await("That player is away.");
		}
		// A joined client with no service answers /emsg with the not-connected message.
		try(var offline = client(dir.resolve("J4d"), unreachable(), "J4d", "")) {
			offline.send(":join").send("/emsg J4a x").await("Not connected to the message service.");
		}
	}

	/**
	 * /emsg with a name and no text only opens the connection, and bob gets no chat line. A name
	 * the service doesn't know gives the notice instead.
	 */
	@Test
	void j5OpensTheConnectionOnly() throws Exception {
		try(var alice = player("J5a", "J5b"); var bob = player("J5b", "J5a")) {
			join(alice);
			join(bob);
			alice.send("/emsg J5b").await("Encrypted connection to J5b established.");
			alice.send("/emsg Carol").await("Carol doesn't use encrypted messages.");
			bob.absent("[chat] [", 300);
		}
	}

	/**
	 * Before any message, /re has nothing to reply to. After alice restarts in the same game
	 * directory, /re still reaches J6b, so the last conversation survives the restart.
	 */
	@Test
	void j6RepliesToTheLastConversationAlsoAfterARestart() throws Exception {
		try(var bob = player("J6b", "J6a")) {
			join(bob);
			try(var alice = player("J6a", "J6b")) {
				alice.send(":join").send("/re hi").await("There is no last message to reply to.");
				alice.send("/emsg J6b first");
				bob.await("[J6a -> me] first");
				alice.send("/re second");
				bob.await("[J6a -> me] second");
			}
			try(var alice = player("J6a", "J6b")) {
				alice.send(":join").send("/re third");
				bob.await("[J6a -> me] third");
			}
		}
	}

	/**
	 * /nmsg sends the plain /msg to the game server even when the service cannot be reached.
	 */
	@Test
	void j7PlainMessageGoesToTheGameServer() throws Exception {
		try(var alice = client(dir.resolve("J7a"), unreachable(), "J7a", "Bob")) {
			alice.send(":join").send("/nmsg Bob hi there").await("[server] /msg Bob hi there");
		}
	}

	/**
	 * /w to a player who can receive encryption is delivered encrypted and never reaches the game
	 * server. /msg to Carol goes to the server with the notice, and the /tell after it must not
	 * print the notice again within 500 ms.
	 */
	@Test
	void j8MsgTypedInChatIsEncryptedWhenItCanBe() throws Exception {
		try(var alice = player("J8a", "J8b"); var bob = player("J8b", "J8a")) {
			join(alice);
			join(bob);
			alice.send("/w J8b secret");
			bob.await("[J8a -> me] secret");
			alice.send("/msg Carol one").await("[server] /msg Carol one");
			alice.await("Carol doesn't use encrypted messages.");
			alice.send("/tell Carol two").await("[server] /tell Carol two");
			alice.absent("doesn't use encrypted messages", 500);
			assertFalse(alice.lines.contains("[server] /w J8b secret"));
		}
	}

	@Test
	void j9DebugStats() throws Exception {
		try(var alice = player("J9a", "J9b"); var bob = player("J9b", "J9a")) {
			join(alice);
			join(bob);
			alice.send("/emsg J9b hi");
			bob.await("[J9a -> me] hi");
			alice.send("/edebugstats").await("[chat] Connected: true (encrypted)");
			alice.await("[chat] Encrypted Messages (Connection) Stats");
			alice.await("[chat] - MESSAGE - Sent: ");
		}
	}

	/**
	 * The count of 2 is the sign-in at start plus the one from /ereconnect.
	 */
	@Test
	void j10Reconnect() throws Exception {
		try(var alice = player("J10a", "")) {
			alice.send(":join").send("/ereconnect").await("Reconnected to the message service.");
			service.awaitCount("signed in: J10a ", 2);
		}
	}

	/**
	 * Before a world is joined, the key opens no screen; after joining it does, and the mod menu
	 * opens the same screen.
	 */
	@Test
	void j11SettingsScreensAndValues() throws Exception {
		try(var alice = player("J11a", "J11b"); var bob = player("J11b", "J11a")) {
			alice.send(":key M");
			alice.absent("[screen] Encrypted Messages", 300);
			alice.send(":join").send(":key M").await("[screen] Encrypted Messages");
			alice.await("[screen] Show encrypted message indicator: true");
			alice.send(":close").await("[screen] closed");
			alice.send(":modmenu").await("[screen] Encrypted Messages");
			alice.await("[screen] Message colour: Gray");
		}
		var config = dir.resolve("J11a/config/epme.json");
		// Renames the command to xmsg and turns off both the indicator and colour codes in alice's
		// config. In the run below, alice's own line keeps "&chi" with no indicator, and /emsg is
		// no longer a command, so it goes to the server.
		Files.writeString(config, Files.readString(config).replace("\"emsg\"", "\"xmsg\"")
				.replace("\"showEncryptedMessageIndicator\": true", "\"showEncryptedMessageIndicator\": false")
				.replace("\"allowColorCodes\": true", "\"allowColorCodes\": false"));
		try(var alice = player("J11a", "J11b"); var bob = player("J11b", "J11a")) {
			join(alice);
			join(bob);
			alice.send("/xmsg J11b &chi");
			bob.await("[chat] [J11a -> me] hi [indicator: Encrypted message with J11a]");
			String own = alice.await("[chat] [me -> J11b] &chi");
			assertFalse(own.contains("[indicator:"), own);
			alice.send("/emsg J11b x").await("[server] /emsg J11b x");
		}
	}

	/**
	 * With two versions listed for one Minecraft version, the toast names the newer, 2.2.0. The
	 * shared service's default versions file must give no toast within a second.
	 */
	@Test
	void j12NewVersionToast() throws Exception {
		var versions = Files.writeString(dir.resolve("versions.txt"), "1.21.10 2.1.0\n1.21.10 2.2.0\n");
		try(var newer = new Service(Harness.freePort(), Harness.freePort(), 2, versions);
		    var alice = client(dir.resolve("J12a"), newer.properties(), "J12a", "")) {
			alice.await("[toast] Encrypted Messages | Version 2.2.0 is available (you have 2.1.0).");
		}
		try(var alice = player("J12b", "")) {
			alice.absent("is available", 1000);
		}
	}

	/**
	 * Completions are sorted and filtered by the typed prefix, so "B" gives Bea and Bob. The full
	 * list includes the player's own name and leaves out x-y.
	 */
	@Test
	void j13PlayerNameSuggestions() throws Exception {
		try(var alice = client(dir.resolve("J13a"), unreachable(), "J13a", "Bob,Bea,x-y,Carol")) {
			alice.send(":join").send(":complete emsg B").await("[completions] Bea Bob");
			alice.send(":complete nmsg ").await("[completions] Bea Bob Carol J13a");
		}
	}

	/**
	 * The config file written beforehand turns on the notice for a destroyed connection. Five
	 * seconds span more than two heartbeat intervals, and closing bob's process must then give
	 * alice the closed toast.
	 */
	@Test
	void j16HeartbeatsKeepTheLinkAndALeavingPeerClosesIt() throws Exception {
		Files.createDirectories(dir.resolve("J16a/config"));
		Files.writeString(dir.resolve("J16a/config/epme.json"), "{\"showNotificationOnDestroyedConnection\": true}");
		try(var alice = player("J16a", "J16b")) {
			try(var bob = player("J16b", "J16a")) {
				join(alice);
				join(bob);
				alice.send("/emsg J16b").await("Encrypted connection to J16b established.");
				// Several heartbeat intervals pass: they are echoed and the link stays.
				Thread.sleep(5000);
				alice.send("/edebugstats").await("[chat] Connected: true (encrypted)");
			}
			alice.await("[toast] Connection closed | The encrypted connection with J16b was closed.");
		}
	}
}
