// Stand-in of Minecraft 1.19.2's NarratedElementType for the Pack AI build: only the members the mod calls.
package net.minecraft.client.gui.narration;

public enum NarratedElementType { TITLE }
