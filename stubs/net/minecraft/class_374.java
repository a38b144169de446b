// Stand-in for Minecraft's class_374 (ToastManager): each toast becomes a "[toast] title | description" line.
package net.minecraft;

import net.minecraft.client.main.Main;

public class class_374 {
    public void method_1999(class_370 toast) {
        Main.print("[toast] " + toast.title.getString() + " | " + toast.description.getString());
    }
}
