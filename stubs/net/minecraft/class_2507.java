// Stand-in for Minecraft's class_2507 (NbtIo): an unnamed root compound in the binary NBT layout.
package net.minecraft;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class class_2507 {
    public static class_2487 method_10627(DataInput input) throws IOException {
        if(input.readByte() != 10) {
            throw new IOException("root tag must be a compound");
        }
        input.readUTF();
        return (class_2487) class_2520.read((byte) 10, input);
    }

    public static void method_10628(class_2487 compound, DataOutput output) throws IOException {
        output.writeByte(10);
        output.writeUTF("");
        compound.method_10713(output);
    }
}
