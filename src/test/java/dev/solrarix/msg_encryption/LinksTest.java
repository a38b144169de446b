/*
 * Checks that MsgEncryptionMod finds links in a chat string and makes them clickable, with
 * allowLinksWithoutProtocol off and then on. Each test sets that flag on the registered config
 * before it calls generateLinkRanges or generateLinks, because the same input gives different
 * ranges and targets depending on the flag.
 */
package dev.solrarix.msg_encryption;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.solrarix.msg_encryption.config.ModConfig;

import java.util.ArrayList;
import java.util.List;

import me.shedaniel.autoconfig.AutoConfig;
import me.shedaniel.autoconfig.serializer.GsonConfigSerializer;

import net.minecraft.class_2558;
import net.minecraft.class_5250;

import org.apache.commons.lang3.Range;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LinksTest {
	/**
	 * Ranges include both ends. "see " puts the first link at 4, and its 18 characters end at 21;
	 * "b.com" runs from 27 to 31.
	 */
	private static final String CONTENT = "see https://a.io/x?y=1 and b.com";

	@BeforeAll
	static void registerConfig() {
		AutoConfig.register(ModConfig.class, GsonConfigSerializer::new);
	}

	/**
	 * Collects, in order, the target of each part from method_10855 whose
	 * method_10866().method_10970() is a class_2558.class_10608.
	 */
	private static List<String> linkTargets(class_5250 text) {
		var targets = new ArrayList<String>();
		for(var part : text.method_10855()) {
			if(part.method_10866().method_10970() instanceof class_2558.class_10608 openUrl) {
				targets.add(openUrl.comp_3505().toString());
			}
		}
		return targets;
	}

	@Test
	void onlyLinksWithAProtocolByDefault() {
		AutoConfig.getConfigHolder(ModConfig.class).getConfig().allowLinksWithoutProtocol = false;
		assertEquals(List.of(Range.of(4, 21)), MsgEncryptionMod.generateLinkRanges(CONTENT));
		var text = MsgEncryptionMod.generateLinks(CONTENT);
		assertEquals(CONTENT, text.getString());
		assertEquals(List.of("https://a.io/x?y=1"), linkTargets(text));
	}

	@Test
	void bareLinksGetHttpsWhenAllowed() {
		AutoConfig.getConfigHolder(ModConfig.class).getConfig().allowLinksWithoutProtocol = true;
		assertEquals(List.of(Range.of(4, 21), Range.of(27, 31)), MsgEncryptionMod.generateLinkRanges(CONTENT));
		var text = MsgEncryptionMod.generateLinks(CONTENT);
		assertEquals(CONTENT, text.getString());
		assertEquals(List.of("https://a.io/x?y=1", "https://b.com"), linkTargets(text));
	}
}
