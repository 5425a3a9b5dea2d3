// Stand-in of Minecraft 1.19.2's FormattedText for the Pack AI build: text that gives its plain string.
package net.minecraft.network.chat;

public interface FormattedText {
    String getString();
}
