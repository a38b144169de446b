/*
 * Holds the settings that AutoConfig stores under the name epme. Each public field with a default
 * becomes an option. The two Excluded fields are kept as saved state without appearing on the
 * config screen. DisplayColor lets color options be picked with a button and turned back into a
 * class_124 value through getFormatting.
 */
package dev.solrarix.msg_encryption.config;

import java.util.HashSet;
import java.util.UUID;

import me.shedaniel.autoconfig.ConfigData;
import me.shedaniel.autoconfig.annotation.Config;
import me.shedaniel.autoconfig.annotation.ConfigEntry;

import net.minecraft.class_124;
import net.minecraft.class_2477;

@Config(name="epme")
public class ModConfig implements ConfigData {

    /// Config options

	public boolean allowColorCodes = true;
	public boolean italicText = true;
	@ConfigEntry.Gui.EnumHandler(option = ConfigEntry.Gui.EnumHandler.EnumDisplayOption.BUTTON)
	public DisplayColor messageColor = DisplayColor.GRAY;
	@ConfigEntry.Gui.EnumHandler(option = ConfigEntry.Gui.EnumHandler.EnumDisplayOption.BUTTON)
	public DisplayColor linkColor = DisplayColor.GRAY;
	public boolean underlineLinks = false;
	@ConfigEntry.Gui.EnumHandler(option = ConfigEntry.Gui.EnumHandler.EnumDisplayOption.BUTTON)
	public DisplayColor recipientColor = DisplayColor.GRAY;
	@ConfigEntry.Gui.EnumHandler(option = ConfigEntry.Gui.EnumHandler.EnumDisplayOption.BUTTON)
	public DisplayColor defaultColor = DisplayColor.GRAY;
	public boolean allowLinksWithoutProtocol = false;

	/**
	 * RequiresRestart makes the config screen mark a change to these command names as needing a
	 * restart before it takes effect.
	 */
	@ConfigEntry.Gui.RequiresRestart
    public String encryptedReplyCommand = "re";
	@ConfigEntry.Gui.RequiresRestart
	public String encryptedMessageCommand = "emsg";
	@ConfigEntry.Gui.RequiresRestart
	public String nonEncryptedMessageCommand = "nmsg";

	public boolean changeLastMessagedContextOnMessage = true;

	public boolean showNotificationOnEstablishedConnection = true;
	public boolean showNotificationOnDestroyedConnection = false;
	public boolean showEncryptedMessageIndicator = true;
	public boolean enableNotificationSound = true;
	public boolean displayShortVerificationKey = false;
	/// End options


	@ConfigEntry.Gui.Excluded
	public UUID lastMessagedPlayer = null;
	@ConfigEntry.Gui.Excluded
	public HashSet<String> knownServerKeys = new HashSet<>();


	public enum DisplayColor {
		BLACK(class_124.field_1074),
		DARK_BLUE(class_124.field_1058),
		DARK_GREEN(class_124.field_1077),
		DARK_AQUA(class_124.field_1062),
		DARK_RED(class_124.field_1079),
		DARK_PURPLE(class_124.field_1064),
		GOLD(class_124.field_1065),
		GRAY(class_124.field_1080),
		DARK_GRAY(class_124.field_1063),
		BLUE(class_124.field_1078),
		GREEN(class_124.field_1060),
		AQUA(class_124.field_1075),
		RED(class_124.field_1061),
		LIGHT_PURPLE(class_124.field_1076),
		YELLOW(class_124.field_1054),
		WHITE(class_124.field_1068);

		private final class_124 formatting;
		DisplayColor(class_124 formatting) {
			this.formatting = formatting;
		}

		public class_124 getFormatting() {
			return formatting;
		}

		@Override
		public String toString() {
			// Builds the button label from a section sign, the wrapped formatting's method_36145
			// value, and the lookup of text.autoconfig.epme.color plus the constant name, for
			// example text.autoconfig.epme.color.GRAY, with name() passed as the second argument.
			return "§" + formatting.method_36145() + class_2477.method_10517().method_4679("text.autoconfig.epme.color." + name(), name());
		}

	}

}
