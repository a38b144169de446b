package dev.solrarix.msg_encryption;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs the message-service stand-in and clients of the client stand-in as separate processes, as
 * the README starts them: standard input in, tagged lines on standard output.
 */
public class Harness {
	static final Path BASE = Path.of(System.getProperty("basedir", ".")).toAbsolutePath();
	static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();

	static String classpath(Path... extra) throws IOException {
		var cp = new StringBuilder();
		for(var path : extra) cp.append(path).append(':');
		return cp.append(BASE.resolve("target/classes")).append(':').append(Files.readString(BASE.resolve("target/classpath.txt")).trim()).toString();
	}

	static int freePort() throws IOException {
		try(var socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * A running process whose output lines are collected; await reads them in order.
	 */
	public static class Proc implements AutoCloseable {
		final Process process;
		final PrintWriter input;
		final List<String> lines = new ArrayList<>();
		String name;
		private int next = 0;

		Proc(List<String> command, Path dir) throws IOException {
			process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
			input = new PrintWriter(process.getOutputStream(), true);
			var reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			Thread.ofVirtual().start(() -> {
				try {
					String line;
					while((line = reader.readLine()) != null) {
						synchronized(lines) {
							lines.add(line);
							lines.notifyAll();
						}
					}
				} catch(IOException ignored) {
				}
			});
		}

		public Proc send(String line) {
			input.println(line);
			return this;
		}

		/**
		 * Waits for the next line, after the last one awaited, that contains text.
		 */
		public String await(String text) throws InterruptedException {
			return await(text, 20);
		}

		public String await(String text, int seconds) throws InterruptedException {
			long end = System.currentTimeMillis() + seconds * 1000L;
			synchronized(lines) {
				while(true) {
					for(int i = next; i < lines.size(); i++) {
						if(lines.get(i).contains(text)) {
							next = i + 1;
							return lines.get(i);
						}
					}
					long left = end - System.currentTimeMillis();
					if(left <= 0) fail("no line with \"" + text + "\" in:\n" + String.join("\n", lines));
					lines.wait(left);
				}
			}
		}

		public int count(String text) {
			synchronized(lines) {
				return (int) lines.stream().filter(line -> line.contains(text)).count();
			}
		}

		/**
		 * Waits until count lines in all contain text, wherever they stand.
		 */
		public void awaitCount(String text, int count) throws InterruptedException {
			long end = System.currentTimeMillis() + 30000;
			synchronized(lines) {
				while(count(text) < count) {
					long left = end - System.currentTimeMillis();
					if(left <= 0) fail("fewer than " + count + " lines with \"" + text + "\" in:\n" + String.join("\n", lines));
					lines.wait(left);
				}
			}
		}

		/**
		 * Fails when a line after the last one awaited contains text, after waiting a while.
		 */
		public void absent(String text, int millis) throws InterruptedException {
			Thread.sleep(millis);
			synchronized(lines) {
				for(int i = next; i < lines.size(); i++) {
					if(lines.get(i).contains(text)) fail("unexpected \"" + text + "\" in:\n" + String.join("\n", lines));
				}
			}
		}

		@Override
		public void close() throws InterruptedException {
			input.close();
			process.destroy();
			process.waitFor(5, TimeUnit.SECONDS);
		}
	}

	/**
	 * The service stand-in on free ports; heartbeat in seconds.
	 */
	public static class Service extends Proc {
		final int port, httpPort;

		Service(int port, int httpPort, int heartbeat, Path versions) throws IOException, InterruptedException {
			super(List.of(JAVA, "-cp", classpath(), "service.MessageService", "--port", "" + port, "--http-port", "" + httpPort,
					"--heartbeat", "" + heartbeat, "--versions", versions.toString()), BASE);
			this.port = port;
			this.httpPort = httpPort;
			await("listening");
		}

		Service(int heartbeat) throws IOException, InterruptedException {
			this(freePort(), freePort(), heartbeat, BASE.resolve("stubs/service/versions.txt"));
		}

		List<String> properties() {
			return List.of("-DEPME_SERVER_ADDRESS=127.0.0.1:" + port, "-DEPME_API_URL=http://127.0.0.1:" + httpPort);
		}
	}

	/**
	 * A client of the service once it has signed in and reported its state (a player takes longer
	 * than that to join a world).
	 */
	static Proc player(Service service, Path gameDir, String name, String players, Path... extraClasspath) throws Exception {
		int before = service.count("[service] " + name + " is ");
		var player = client(gameDir, service.properties(), name, players, extraClasspath);
		service.awaitCount("[service] " + name + " is ", before + 1);
		return player;
	}

	/**
	 * Joins a world and waits until the service has heard that the player is playing.
	 */
	static void join(Service service, Proc player) throws Exception {
		int before = service.count("[service] " + player.name + " is PLAYING");
		player.send(":join");
		service.awaitCount("[service] " + player.name + " is PLAYING", before + 1);
	}

	/**
	 * A client stand-in with the mod (and extra classpath entries) in its own game directory.
	 */
	static Proc client(Path gameDir, List<String> properties, String username, String players, Path... extraClasspath) throws IOException, InterruptedException {
		Files.createDirectories(gameDir);
		var command = new ArrayList<String>(List.of(JAVA, "-cp", classpath(extraClasspath)));
		command.addAll(properties);
		command.addAll(List.of("net.minecraft.client.main.Main", "--username", username, "--players", players));
		var client = new Proc(command, gameDir);
		client.name = username;
		client.await("[host] ready");
		return client;
	}
}
