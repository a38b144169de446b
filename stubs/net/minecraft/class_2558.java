// Stand-in for Minecraft's class_2558 (ClickEvent) with OpenUrl and CopyToClipboard.
package net.minecraft;

import java.net.URI;

public interface class_2558 {
    record class_10608(URI comp_3505) implements class_2558 {
    }

    record class_10606(String comp_3503) implements class_2558 {
    }
}
