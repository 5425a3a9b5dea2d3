// Stand-in of Minecraft 1.19.2's MultiPlayerGameMode for the Pack AI build: only the members the mod calls.
package net.minecraft.client.multiplayer;

/** The client's game mode; the stand-in only knows the block reach. */
public class MultiPlayerGameMode {
    private boolean creative;

    /** Stand-in: switches between survival (reach 4.5) and creative (reach 5). */
    public void setCreative(boolean creative) {
        this.creative = creative;
    }

    /** [getPickRange] */
    public float m_105286_() {
        return creative ? 5.0f : 4.5f;
    }
}
