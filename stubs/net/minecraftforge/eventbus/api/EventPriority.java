// Stand-in of Forge's EventPriority for the Pack AI build: listener order, highest first.
package net.minecraftforge.eventbus.api;

public enum EventPriority {
    /**
     * Only NORMAL exists here, while Forge's EventPriority also has HIGHEST, HIGH, LOW and LOWEST.
     */
    NORMAL
}
