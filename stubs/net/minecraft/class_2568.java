// Stand-in for Minecraft's class_2568 (HoverEvent) with ShowText.
package net.minecraft;

public interface class_2568 {
    record class_10613(class_2561 comp_3510) implements class_2568 {
    }
}
