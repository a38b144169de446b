/*
 * Redirects method_44056's call to method_45730 so LocalCommandDispatcher sees each command string
 * first; only commands it does not handle are forwarded to the original target.
 */
package dev.solrarix.msg_encryption.mixin;

import dev.solrarix.msg_encryption.LocalCommandDispatcher;

import net.minecraft.class_408;
import net.minecraft.class_634;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(class_408.class)
public class ChatScreenMixin {
    // Commands handled locally are not sent to the server
    @Redirect(at = @At(value = "INVOKE", target = "Lnet/minecraft/class_634;method_45730(Ljava/lang/String;)V"), method = "method_44056(Ljava/lang/String;Z)V")
    public void sendCommand(class_634 instance, String command) {
        // A true result means the command was consumed here, so returning skips the forward.
        if(LocalCommandDispatcher.execute(command)) return;
        // Forwards with the same instance and string the redirected call would have used.
        instance.method_45730(command);
    }
}
