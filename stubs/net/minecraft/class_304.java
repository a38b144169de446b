// Stand-in for Minecraft's class_304 (KeyBinding): a key that counts its presses.
package net.minecraft;

public class class_304 {
    public final int code;
    // Presses not yet consumed by method_1436
    public int field_1661;

    public class_304(String translationKey, class_3675.class_307 type, int code, class_11900 category) {
        this.code = code;
    }

    public boolean method_1436() {
        if(field_1661 == 0) return false;
        field_1661--;
        return true;
    }

    // KeyBinding.Category
    public enum class_11900 {
        field_62556
    }
}
