// Stand-in of Mojang's GameVersion for the Pack AI build: only the member the mod calls.
package com.mojang.bridge.game;

public interface GameVersion {
    /** The version name, e.g. "1.19.2". */
    String getName();
}
