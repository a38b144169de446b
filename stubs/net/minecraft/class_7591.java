// Stand-in for Minecraft's class_7591 (MessageIndicator): the tag shown beside a chat line.
package net.minecraft;

public record class_7591(int comp_899, class_7592 comp_900, class_2561 comp_901, String comp_902) {
    public static class_7591 method_44751() {
        return new class_7591(0xd0d0d0, null, null, "System");
    }

    public enum class_7592 {
    }
}
