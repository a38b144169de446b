// Stand-in for Minecraft's class_2479 (NbtByteArray).
package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;

public class class_2479 implements class_2520 {
    private final byte[] value;

    public class_2479(byte[] value) {
        this.value = value;
    }

    public byte[] method_10521() {
        return value;
    }

    @Override
    public byte method_10711() {
        return 7;
    }

    @Override
    public void method_10713(DataOutput output) throws IOException {
        output.writeInt(value.length);
        output.write(value);
    }
}
