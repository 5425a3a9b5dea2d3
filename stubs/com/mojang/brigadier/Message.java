// Stand-in of Brigadier's Message for the Pack AI build: only the member the mod calls.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
