/*
 * Round-trips compound tags through NbtConverter's JSON mapping and through class_2507's binary
 * write and read, checking that byte arrays, string lists and nested compounds survive.
 * throughBinary writes a tag to memory and reads it back. The tests then compare either the
 * decoded bytes or the JSON made from the reread tag with the JSON made from the original.
 */
package dev.solrarix.msg_encryption.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Base64;

import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2507;
import net.minecraft.class_2519;

import org.junit.jupiter.api.Test;

class NbtConverterTest {

	private static class_2487 throughBinary(class_2487 tag) throws IOException {
		var bout = new ByteArrayOutputStream();
		class_2507.method_10628(tag, new DataOutputStream(bout));
		return class_2507.method_10627(new DataInputStream(new ByteArrayInputStream(bout.toByteArray())));
	}

	@Test
	void payloadSurvivesJsonAndBinaryBothWays() throws IOException {
		// Covers zero, negative values and both byte extremes, so signed bytes must come back
		// unchanged.
		byte[] key = {0, 1, -2, 127, -128, 42};
		var inner = new class_2487();
		inner.method_10582("op", "PUBLIC_KEY");
		inner.method_10570("publicKey", key);
		var list = new class_2499();
		list.add(class_2519.method_23256("a"));
		list.add(class_2519.method_23256("b"));
		inner.method_10566("participants", list);
		var root = new class_2487();
		root.method_10582("op", "HANDSHAKE");
		root.method_10566("data", inner);

		// JSON form, as the handshake crosses before the switch to SNBT.
		var json = NbtConverter.nbtToJson(root).getAsJsonObject();
		// In JSON the byte array appears as a standard Base64 string.
		assertEquals(Base64.getEncoder().encodeToString(key), json.getAsJsonObject("data").get("publicKey").getAsString());
		// Parsing the printed JSON text makes the mapping survive a trip through a string, and
		// tagToBytes must recover the same bytes from whatever tag jsonToNbt built for that Base64
		// string.
		var fromJson = (class_2487) NbtConverter.jsonToNbt(JsonParser.parseString(json.toString()));
		assertArrayEquals(key, NbtConverter.tagToBytes(fromJson.method_68568("data").method_10580("publicKey")));

		// SNBT form, through the binary NBT layout.
		var fromBinary = throughBinary(root);
		assertArrayEquals(key, NbtConverter.tagToBytes(fromBinary.method_68568("data").method_10580("publicKey")));
		assertEquals("b", fromBinary.method_68568("data").method_68569("participants").get(1).method_68658().orElseThrow());
		// Equal JSON from the original and from the reread tag shows that the binary layout lost
		// nothing.
		assertEquals(json, NbtConverter.nbtToJson(fromBinary));
	}

	@Test
	void jsonObjectsArraysAndStringsMapToNbt() throws IOException {
		var json = JsonParser.parseString("{\"op\":\"MESSAGE\",\"data\":{\"message\":\"hi\",\"list\":[{\"k\":\"v\"},{\"k\":\"w\"}]}}").getAsJsonObject();
		var tag = (class_2487) NbtConverter.jsonToNbt(json);
		assertEquals("hi", tag.method_68568("data").method_68564("message", ""));
		assertEquals(json, NbtConverter.nbtToJson(throughBinary(tag)));
		// An empty compound maps to an empty JSON object.
		assertEquals(new JsonObject(), NbtConverter.nbtToJson(throughBinary(new class_2487())));
	}
}
