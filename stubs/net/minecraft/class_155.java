// Stand-in for Minecraft's class_155 (SharedConstants): the game version, 1.21.10.
package net.minecraft;

public class class_155 {
    public static class_6489 method_16673() {
        return () -> "1.21.10";
    }
}
