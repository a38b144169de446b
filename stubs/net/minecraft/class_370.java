// Stand-in for Minecraft's class_370 (SystemToast): a title and a description.
package net.minecraft;

public class class_370 {
    final class_2561 title, description;

    public class_370(class_9037 type, class_2561 title, class_2561 description) {
        this.title = title;
        this.description = description;
    }

    // SystemToast.Type: how long the toast shows
    public static class class_9037 {
        public class_9037(long displayDuration) {
        }
    }
}
