// Stand-in of EMI's EmiApi for the Pack AI build: only the members the mod (EmiFavoriteBridge, by reflection) reaches.
package dev.emi.emi.api;

/** EMI's API entry; the mod only checks that it is present. */
public final class EmiApi {
}
