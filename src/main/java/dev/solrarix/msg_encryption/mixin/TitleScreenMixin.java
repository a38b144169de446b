/*
 * Runs at the end of each title screen render call. Once the screen's fade has almost finished, it
 * submits a single version lookup to the shared executor. The lookup runs off the render thread,
 * and a notification is shown when the published version differs from 2.1.0.
 */
package dev.solrarix.msg_encryption.mixin;

import dev.solrarix.msg_encryption.NotificationHandler;
import dev.solrarix.msg_encryption.api.MsgEncryptionAPI;

import net.minecraft.class_155;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_442;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_442.class)
public class TitleScreenMixin {

	@Shadow private boolean field_18222;
	@Shadow private long field_17772;

	@Unique private static boolean requestedVersionInfo = false;

	@Inject(at = {@At("TAIL")}, method = {"method_25394(Lnet/minecraft/class_332;IIF)V"})
	public void render(class_332 context, int mouseX, int mouseY, float delta, CallbackInfo ci) {
		// When field_18222 is set, progress is the seconds since field_17772, so 960 ms elapsed
		// gives 0.96 and passes the 0.95 check; otherwise it is fixed at 1.0 and the check passes
		// at once.
		float fadeProgress = this.field_18222 ? (float) (class_156.method_658() - this.field_17772) / 1000.0F : 1.0F;
		if (fadeProgress > 0.95) {
			if (!requestedVersionInfo) {
				MsgEncryptionAPI.executorService.submit(() -> {
					String minecraftVersion = class_155.method_16673().comp_4025();
					final String version = MsgEncryptionAPI.getLatestVersion(minecraftVersion);
					// A null result shows nothing; any other string that is not exactly 2.1.0
					// shows the notice with both versions.
					if(version != null && !version.equals("2.1.0")) {
						NotificationHandler.showNotification(
								class_2561.method_43471("epme.notification.new_version_available.title"),
								class_2561.method_43469("epme.notification.new_version_available.description", "2.1.0", version)
						);
					}
				});
			}
			// The flag is static, so after the first qualifying frame no further request is
			// submitted for the rest of the run, even when the title screen opens again.
			requestedVersionInfo = true;
		}
	}

}
