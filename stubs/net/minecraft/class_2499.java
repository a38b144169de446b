// Stand-in for Minecraft's class_2499 (NbtList): a list of tags of one type.
package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;

public class class_2499 extends ArrayList<class_2520> implements class_2520 {
    @Override
    public byte method_10711() {
        return 9;
    }

    @Override
    public void method_10713(DataOutput output) throws IOException {
        output.writeByte(isEmpty() ? 0 : get(0).method_10711());
        output.writeInt(size());
        for(class_2520 element : this) {
            element.method_10713(output);
        }
    }
}
