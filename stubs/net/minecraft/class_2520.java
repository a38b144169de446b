// Stand-in for Minecraft's class_2520 (NbtElement): the NBT tags that this mod sends and reads.
package net.minecraft;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Optional;

public interface class_2520 {
    byte method_10711();

    void method_10713(DataOutput output) throws IOException;

    default Optional<String> method_68658() {
        return Optional.empty();
    }

    // Reads the payload of a tag of the given type id (7 byte array, 8 string, 9 list, 10 compound).
    static class_2520 read(byte type, DataInput input) throws IOException {
        switch(type) {
            case 7 -> {
                byte[] bytes = new byte[input.readInt()];
                input.readFully(bytes);
                return new class_2479(bytes);
            }
            case 8 -> {
                return class_2519.method_23256(input.readUTF());
            }
            case 9 -> {
                byte elementType = input.readByte();
                int size = input.readInt();
                class_2499 list = new class_2499();
                for(int i = 0; i < size; i++) {
                    list.add(read(elementType, input));
                }
                return list;
            }
            case 10 -> {
                class_2487 compound = new class_2487();
                byte entryType;
                while((entryType = input.readByte()) != 0) {
                    String key = input.readUTF();
                    compound.method_10566(key, read(entryType, input));
                }
                return compound;
            }
            // Every other tag id, including all numeric tags, fails in this stub, while Minecraft
            // reads every tag type.
            default -> throw new IOException("unsupported tag type: " + type);
        }
    }
}
