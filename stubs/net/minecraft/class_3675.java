// Stand-in for Minecraft's class_3675 (InputUtil): only the input type.
package net.minecraft;

public class class_3675 {
    // InputUtil.Type
    public enum class_307 {
        field_1668
    }
}
