// Stand-in of Forge SPI's IModInfo for the Pack AI build (the version is a plain string here,
// where Forge gives an artifact version whose toString is that string).
package net.minecraftforge.forgespi.language;

public interface IModInfo {
    String getModId();

    String getVersion();
}
