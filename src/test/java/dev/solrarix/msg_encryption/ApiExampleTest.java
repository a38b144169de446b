package dev.solrarix.msg_encryption;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.solrarix.msg_encryption.Harness.Proc;
import dev.solrarix.msg_encryption.Harness.Service;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J14 and J15 through the README's example mod, which the client stand-in loads beside the mod.
 */
class ApiExampleTest {
	/**
	 * Shared by both tests; it is started after the example compiles and closed when they finish.
	 */
	static Service service;
	static Path example;
	@TempDir
	Path dir;

	@BeforeAll
	static void compileExample(@TempDir Path classes) throws Exception {
		var source = Harness.BASE.resolve("examples/api-example");
		var arguments = new ArrayList<>(List.of("--release", "21", "-d", classes.toString(), "-cp", Harness.classpath()));
		try(var files = Files.walk(source.resolve("src"))) {
			files.filter(path -> path.toString().endsWith(".java")).forEach(path -> arguments.add(path.toString()));
		}
		// The system compiler returns 0 only when every source compiled.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, arguments.toArray(new String[0])));
		// The mod's metadata file is placed beside the compiled classes in the same directory.
		Files.copy(source.resolve("fabric.mod.json"), classes.resolve("fabric.mod.json"));
		example = classes;
		service = new Service(2);
	}

	@AfterAll
	static void stopService() throws Exception {
		service.close();
	}

	/**
	 * Every player gets its own game directory under the per-test temporary directory and has
	 * joined a world before it is returned.
	 */
	private Proc player(String name) throws Exception {
		var player = Harness.player(service, dir.resolve(name), name, "", example);
		Harness.join(service, player);
		return player;
	}

	@Test
	void j14DirectConnectionWithACustomOp() throws Exception {
		try(var alice = player("Api14a"); var bob = player("Api14b")) {
			alice.send("/eping Api14b hello there").await("[example] status of Api14b: ON_GATEWAY");
			alice.await("[example] direct started with Api14b");
			bob.await("[example] direct started with Api14a");
			bob.await("[example] ping from Api14a: hello there");
			// Only the start of the printed stats map is matched, so any sizes pass.
			alice.send("/eclose").await("[example] stats sent {");
			alice.await("[example] direct ended with Api14b");
			bob.await("[example] direct ended with Api14a");
		}
	}

	@Test
	void j15GroupOfThree() throws Exception {
		try(var alice = player("Api15a"); var bob = player("Api15b"); var carol = player("Api15c")) {
			alice.send("/egroup Api15b Api15c");
			for(var member : List.of(alice, bob, carol)) {
				member.await("[example] group started with 2 others");
				// Each member must print the creator's group message as well as the start event.
				member.await(": hello group");
			}
			alice.send("/edisband");
			for(var member : List.of(alice, bob, carol)) {
				member.await("[example] group ended");
			}
			// The wait leaves room for a repeated end event, and each member must then show
			// exactly one.
			Thread.sleep(2000);
			for(var member : List.of(alice, bob, carol)) {
				assertEquals(1, member.count("[example] group ended"), member.name);
			}
		}
	}
}
