// Stand-in for Minecraft's class_310 (MinecraftClient): client-thread task queue, hud, toasts, session, screen, player.
package net.minecraft;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class class_310 {
    private static class_310 field_1700;
    // Drained by the client stand-in's loop on the client thread
    public final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    public final class_329 field_1705 = new class_329();
    private final class_374 field_1702 = new class_374();
    private final class_320 field_1726;
    public class_437 field_1755;
    public class_746 field_1724;

    public class_310(class_320 session) {
        field_1726 = session;
        field_1700 = this;
    }

    public static class_310 method_1551() {
        return field_1700;
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    public class_374 method_1566() {
        return field_1702;
    }

    public class_320 method_1548() {
        return field_1726;
    }

    public class_634 method_1562() {
        return field_1724 == null ? null : field_1724.field_3944;
    }

    // Without a world, closing a screen shows the title screen; a new screen is drawn once
    public void method_1507(class_437 screen) {
        if(screen == null && field_1724 == null) screen = new class_442();
        field_1755 = screen;
        if(screen != null) screen.method_25394(new class_332(), 0, 0, 0f);
    }
}
