package dev.solrarix.msg_encryption.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Base64;

import net.minecraft.class_2479;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2519;
import net.minecraft.class_2520;

/**
 * Converts between the JSON and NBT forms of a payload. Objects, arrays and strings map both ways;
 * a byte array becomes a Base64 string in JSON.
 */
public class NbtConverter {

	public static class_2520 jsonToNbt(JsonElement json) {
		if(json.isJsonObject()) {
			var compound = new class_2487();
			for(var entry : json.getAsJsonObject().entrySet()) {
				compound.method_10566(entry.getKey(), jsonToNbt(entry.getValue()));
			}
			return compound;
		}
		if(json.isJsonArray()) {
			var list = new class_2499();
			for(var element : json.getAsJsonArray()) {
				list.add(jsonToNbt(element));
			}
			return list;
		}
		return class_2519.method_23256(json.getAsString());
	}

	public static JsonElement nbtToJson(class_2520 tag) {
		switch(tag) {
			case class_2487 compound -> {
				var object = new JsonObject();
				for(var key : compound.method_10541()) {
					object.add(key, nbtToJson(compound.method_10580(key)));
				}
				return object;
			}
			case class_2499 list -> {
				var array = new JsonArray();
				for(var element : list) {
					array.add(nbtToJson(element));
				}
				return array;
			}
			case class_2479 bytes -> {
				return new JsonPrimitive(Base64.getEncoder().encodeToString(bytes.method_10521()));
			}
			default -> {
				return new JsonPrimitive(tag.method_68658().orElse(""));
			}
		}
	}

	/**
	 * Reads a byte-array tag, or a Base64 string as the JSON form and sendGroupKey give it.
	 */
	public static byte[] tagToBytes(class_2520 tag) {
		if(tag instanceof class_2479 bytes) {
			return bytes.method_10521();
		}
		return Base64.getDecoder().decode(tag.method_68658().orElse(""));
	}
}
