/*
 * Registers a Mod Menu config screen built by AutoConfig from ModConfig, shown over the parent
 * screen passed in.
 */
package dev.solrarix.msg_encryption.compat;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import dev.solrarix.msg_encryption.config.ModConfig;

import me.shedaniel.autoconfig.AutoConfigClient;

public class MsgEncryptionModMenu implements ModMenuApi {

    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        // The lambda runs whenever the screen is requested; get() builds it from AutoConfig's
        // supplier.
        return (parent) -> AutoConfigClient.getConfigScreen(ModConfig.class, parent).get();
    }
}
