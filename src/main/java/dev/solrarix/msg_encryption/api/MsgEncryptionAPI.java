package dev.solrarix.msg_encryption.api;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.class_310;

/**
 * The mod's link to the message service: the socket, and the key, sign-in and version lookups of
 * its web API. Settings are system properties: EPME_SERVER_ADDRESS ("host:port"), EPME_API_URL and
 * EPME_ACCESS_TOKEN.
 */
public class MsgEncryptionAPI {
	/**
	 * One shared pool; its tasks may sleep or block.
	 */
	public static final ExecutorService executorService = Executors.newCachedThreadPool();

	public static String getMessageServerAddress() {
		return System.getProperty("EPME_SERVER_ADDRESS", "messages.example:25590");
	}

	private static String getApiUrl() {
		return System.getProperty("EPME_API_URL", "https://messages.example");
	}

	/**
	 * Returns false, leaving the handler as it was, when the socket can't be opened. Frames are a
	 * 4-byte big-endian length and the payload; the end of the stream closes the handler with
	 * reconnect.
	 */
	public static boolean connectToMessageServer(String address, IMessageHandler handler) {
		Socket socket;
		DataOutputStream output;
		try {
			int colon = address.lastIndexOf(':');
			socket = new Socket(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
			output = new DataOutputStream(socket.getOutputStream());
		} catch(IOException | RuntimeException e) {
			return false;
		}
		handler.setSocket(socket, output);
		handler.handleOpen();
		executorService.submit(() -> {
			try {
				var input = new DataInputStream(socket.getInputStream());
				while(true) {
					var data = new byte[input.readInt()];
					input.readFully(data);
					handler.handleData(data);
				}
			} catch(IOException e) {
				handler.close(true, true);
			}
		});
		return true;
	}

	/**
	 * The service's RSA public key from <api>/key, or null.
	 */
	public static PublicKey getServerPublicKey() {
		var key = get("/key");
		if(key == null) return null;
		try {
			return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(key)));
		} catch(Exception e) {
			return null;
		}
	}

	/**
	 * The held token, or a fresh one from <api>/token for the session's name, which is then held.
	 */
	public static String getAuthToken() {
		var token = System.getProperty("EPME_ACCESS_TOKEN");
		if(token == null) {
			token = get("/token?username=" + URLEncoder.encode(class_310.method_1551().method_1548().method_1676(), StandardCharsets.UTF_8));
			if(token != null) System.setProperty("EPME_ACCESS_TOKEN", token);
		}
		return token;
	}

	public static String getLatestVersion(String minecraftVersion) {
		return get("/version?minecraft_version=" + URLEncoder.encode(minecraftVersion, StandardCharsets.UTF_8));
	}

	/**
	 * The trimmed body of a GET on the web API, or null on any failure.
	 */
	private static String get(String path) {
		try {
			var connection = (HttpURLConnection) URI.create(getApiUrl() + path).toURL().openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			if(connection.getResponseCode() != 200) return null;
			try(InputStream in = connection.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
			}
		} catch(Exception e) {
			return null;
		}
	}
}
