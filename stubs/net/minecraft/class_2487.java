// Stand-in for Minecraft's class_2487 (NbtCompound): named tags in insertion order.
package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Set;

public class class_2487 implements class_2520 {
    /**
     * Entries keep insertion order, so writing emits them in that order, whereas the game's
     * compound keeps its entries in a hash map with no set order.
     */
    private final LinkedHashMap<String, class_2520> entries = new LinkedHashMap<>();

    public Set<String> method_10541() {
        return entries.keySet();
    }

    public class_2520 method_10566(String key, class_2520 element) {
        return entries.put(key, element);
    }

    public void method_10582(String key, String value) {
        entries.put(key, class_2519.method_23256(value));
    }

    public void method_10570(String key, byte[] value) {
        entries.put(key, new class_2479(value));
    }

    public class_2520 method_10580(String key) {
        return entries.get(key);
    }

    public String method_68564(String key, String fallback) {
        return entries.get(key) instanceof class_2519 s ? s.value() : fallback;
    }

    public class_2487 method_68568(String key) {
        return entries.get(key) instanceof class_2487 c ? c : new class_2487();
    }

    public class_2499 method_68569(String key) {
        return entries.get(key) instanceof class_2499 l ? l : new class_2499();
    }

    @Override
    public byte method_10711() {
        return 10;
    }

    @Override
    public void method_10713(DataOutput output) throws IOException {
        for(var entry : entries.entrySet()) {
            output.writeByte(entry.getValue().method_10711());
            output.writeUTF(entry.getKey());
            entry.getValue().method_10713(output);
        }
        output.writeByte(0);
    }
}
