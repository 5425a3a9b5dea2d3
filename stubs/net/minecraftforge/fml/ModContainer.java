// Stand-in of Forge 43's ModContainer for the Pack AI build: a loaded mod and its info.
package net.minecraftforge.fml;

import net.minecraftforge.forgespi.language.IModInfo;

public class ModContainer {
    private final IModInfo info;

    /**
     * Built from an id and a version here, while Forge's abstract ModContainer is built from an
     * IModInfo.
     */
    public ModContainer(String modId, String version) {
        this.info = new ModInfo(modId, version);
    }

    public String getModId() {
        return info.getModId();
    }

    public IModInfo getModInfo() {
        return info;
    }

    /** The info of one mod (public so reflective callers can invoke its getters). */
    public static class ModInfo implements IModInfo {
        private final String modId;
        private final String version;

        ModInfo(String modId, String version) {
            this.modId = modId;
            this.version = version;
        }

        @Override
        public String getModId() { return modId; }

        @Override
        public String getVersion() { return version; }
    }
}
