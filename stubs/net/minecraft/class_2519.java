// Stand-in for Minecraft's class_2519 (NbtString).
package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Optional;

public record class_2519(String value) implements class_2520 {
    public static class_2519 method_23256(String value) {
        return new class_2519(value);
    }

    @Override
    public Optional<String> method_68658() {
        return Optional.of(value);
    }

    @Override
    public byte method_10711() {
        return 8;
    }

    @Override
    public void method_10713(DataOutput output) throws IOException {
        output.writeUTF(value);
    }
}
