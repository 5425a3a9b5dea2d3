// Stand-in of Minecraft 1.19.2's Options for the Pack AI build: only the members the mod calls.
package net.minecraft.client;

/** Client options; only the language. */
public class Options {
    /** [languageCode] */
    public String f_92075_ = "en_us";
}
