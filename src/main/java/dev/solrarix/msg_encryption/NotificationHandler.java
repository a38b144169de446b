/*
 * Shows notifications on the client thread. showTranslatableNotification turns an id into title
 * and description translation keys, and showNotification queues a class_370 built with 3000L.
 */
package dev.solrarix.msg_encryption;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_370;

public class NotificationHandler {

    public static void showTranslatableNotification(String id) {
        // For the id "disconnected", the keys are epme.notification.disconnected.title and
        // epme.notification.disconnected.description.
        showNotification(class_2561.method_43471("epme.notification." + id + ".title"), class_2561.method_43471("epme.notification." + id + ".description"));
    }

    public static void showNotification(class_2561 title, class_2561 description) {
        class_310.method_1551().execute(() -> class_310.method_1551().method_1566().method_1999(new class_370(new class_370.class_9037(3000L), title, description)));
    }
}
