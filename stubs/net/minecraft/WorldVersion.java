// Stand-in of Minecraft 1.19.2's WorldVersion for the Pack AI build.
package net.minecraft;

import com.mojang.bridge.game.GameVersion;

public interface WorldVersion extends GameVersion {
}
