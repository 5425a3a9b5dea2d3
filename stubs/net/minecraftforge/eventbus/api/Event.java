// Stand-in of Forge's EventBus Event for the Pack AI build: the base of every event.
package net.minecraftforge.eventbus.api;

/**
 * Empty here, while Forge's Event also carries cancelation and result state.
 */
public class Event {
}
