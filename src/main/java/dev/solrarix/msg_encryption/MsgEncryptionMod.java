/*
 * Client entry point that registers the config, a settings key binding and client commands, and
 * keeps one static MessageHandler connected to the message server. tryConnect builds a fresh
 * handler on MsgEncryptionAPI.executorService whenever none is connected, and setMessageHandler
 * swaps it in and closes the old one. Game join and disconnect events then either report a
 * ClientState or retry the connection. The static helpers addMessage and generateLinks build and
 * post text, and both link helpers read the config on every call, so onInitializeClient must have
 * registered it first.
 */
package dev.solrarix.msg_encryption;

import dev.solrarix.msg_encryption.api.ClientState;
import dev.solrarix.msg_encryption.api.MsgEncryptionAPI;
import dev.solrarix.msg_encryption.config.ModConfig;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.shedaniel.autoconfig.AutoConfig;
import me.shedaniel.autoconfig.AutoConfigClient;
import me.shedaniel.autoconfig.serializer.GsonConfigSerializer;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import net.minecraft.class_5250;
import net.minecraft.class_7591;

import org.apache.commons.lang3.Range;
import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MsgEncryptionMod implements ClientModInitializer {
	public static final Logger LOGGER = LoggerFactory.getLogger("ep-msg-encryption");
	/**
	 * Assigned in onInitializeClient and polled on every client tick; null until then.
	 */
	public static class_304 settingsKeyBinding;
	/**
	 * Shared by the whole mod, and GroupConnection reads it directly; replace it only through
	 * setMessageHandler so the previous handler gets closed.
	 */
	public static MessageHandler messageHandler;

	public static void addMessage(class_2561 text) {
		addMessage(text, class_7591.method_44751());
	}


	/**
	 * Hands the work to the client via execute, so callers on other threads, such as the
	 * tryConnect task, can post text.
	 */
	public static void addMessage(class_2561 text, class_7591 indicator) {
		class_310.method_1551().execute(() -> class_310.method_1551().field_1705.method_1743().method_44811(text, null, indicator));
	}

	@Override
	public void onInitializeClient() {
		// Must come first, because the getConfigHolder call below and both link helpers need the
		// class registered.
		AutoConfig.register(ModConfig.class, GsonConfigSerializer::new);

		settingsKeyBinding = KeyBindingHelper.registerKeyBinding(new class_304("key.epme.settings", class_3675.class_307.field_1668, GLFW.GLFW_KEY_M, class_304.class_11900.field_62556));
		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			// The while loop drains every queued press in one tick, and the screen opens only when
			// client.field_1755 is null.
			while(settingsKeyBinding.method_1436())
				if(client.field_1755 == null)
					client.method_1507(AutoConfigClient.getConfigScreen(ModConfig.class, null).get());
		});

		// Runs asynchronously, so initialisation does not wait for the server.
		tryConnect();

		ClientPlayConnectionEvents.JOIN.register((netHandler, sender, client) -> {
			// A live handler only reports the new state; otherwise joining a game is the retry
			// point for connecting.
			if(messageHandler != null && messageHandler.isConnected()) {
				messageHandler.sendClientState(ClientState.PLAYING);
			}else {
				tryConnect();
			}
		});

		ClientPlayConnectionEvents.DISCONNECT.register((netHandler, client) -> {
			// Leaving a game never reconnects; it only reports IN_MENU when a handler is live.
			if(messageHandler != null && messageHandler.isConnected()) {
				messageHandler.sendClientState(ClientState.IN_MENU);
			}
		});

		ClientCommandRegistrationCallback.EVENT.register((dispatcher, ctx) -> LocalCommandDispatcher.registerClientCommands(dispatcher));

		var modConfig = AutoConfig.getConfigHolder(ModConfig.class).getConfig();
		// Restores the last messaged player saved in the config.
		LocalCommandDispatcher.lastPlayer = modConfig.lastMessagedPlayer;
	}

	private static final Pattern protocolLinkPattern = Pattern.compile("https?://([a-zA-Z0-9_-]+\\.)+[a-z]+([/?][-a-zA-Z0-9()@:%_+.~#?&/=]*)?");
	/**
	 * Same as above, but the protocol is the optional group 1, so "example.com/x" matches on its
	 * own.
	 */
	private static final Pattern optProtocolLinkPattern = Pattern.compile("(https?://)?([a-zA-Z0-9_-]+\\.)+[a-z]+([/?][-a-zA-Z0-9()@:%_+.~#?&/=]*)?");

	public static ArrayList<Range<Integer>> generateLinkRanges(String content) {
		var modConfig = AutoConfig.getConfigHolder(ModConfig.class).getConfig();
		Matcher matcher = (modConfig.allowLinksWithoutProtocol ? optProtocolLinkPattern : protocolLinkPattern).matcher(content);
		var result = new ArrayList<Range<Integer>>();
		while(matcher.find()) {
			result.add(Range.of(matcher.start(), matcher.end() - 1));
		}
		return result;
	}

	public static class_5250 generateLinks(String content) {
		var modConfig = AutoConfig.getConfigHolder(ModConfig.class).getConfig();
		Matcher matcher = (modConfig.allowLinksWithoutProtocol ? optProtocolLinkPattern : protocolLinkPattern).matcher(content);
		class_5250 result = class_2561.method_43470("");
		int end = 0;
		while(matcher.find()) {
			result.method_10852(class_2561.method_43470(content.substring(end, matcher.start())));
			end = matcher.end();
			var url = content.substring(matcher.start(), matcher.end());
			// The flag check must come first, because in protocolLinkPattern group 1 is a host
			// label, not the protocol.
			if(modConfig.allowLinksWithoutProtocol && matcher.group(1) == null) {
				url = "https://" + url;
			}
			try {
				// The shown text stays the matched text; only the click target gets the added
				// prefix.
				URI uri = new URI(url);
				result.method_10852(class_2561.method_43470(content.substring(matcher.start(), matcher.end())).method_10862(class_2583.field_24360.method_10977(modConfig.linkColor.getFormatting()).method_30938(modConfig.underlineLinks).method_10958(new class_2558.class_10608(uri))));
			} catch(URISyntaxException e) {
				result.method_10852(class_2561.method_43470(content.substring(matcher.start(), matcher.end())));
			}
		}
		// The tail after the last match; with no match this is the whole content.
		result.method_10852(class_2561.method_43470(content.substring(end)));
		return result;
	}

	/**
	 * Synchronized so concurrent swaps are ordered; the new handler is published before the old
	 * one is closed with reconnect and showNotification both false.
	 */
	public static synchronized void setMessageHandler(MessageHandler newHandler) {
		var oldHandler = messageHandler;
		messageHandler = newHandler;
		if(oldHandler != null) {
			oldHandler.close(false, false);
		}
	}

	private static void tryConnect() {
		// The connection check runs inside the task, so a handler that connected while the task
		// waited is left alone.
		MsgEncryptionAPI.executorService.submit(() -> {
			if(messageHandler == null || !messageHandler.isConnected()) {
				MessageHandler newMessageHandler = new MessageHandler();
				// Installed before connecting, so messageHandler already points at the handler
				// that connectToMessageServer receives.
				setMessageHandler(newMessageHandler);
				if(!MsgEncryptionAPI.connectToMessageServer(MsgEncryptionAPI.getMessageServerAddress(), newMessageHandler)) {
					// A false return shows the notification built from the
					// epme.notification.disconnected keys.
					NotificationHandler.showTranslatableNotification("disconnected");
				}
			}
		});
	}
}
