// Stand-in of Forge 43's TagsUpdatedEvent for the Pack AI build: tags were (re)bound.
package net.minecraftforge.event;

import net.minecraftforge.eventbus.api.Event;

public class TagsUpdatedEvent extends Event {
    public enum UpdateCause { SERVER_DATA_LOAD, CLIENT_PACKET_RECEIVED }

    private final UpdateCause cause;

    /**
     * Built from the cause alone here, while Forge's event is built from the registry access and
     * also hands that access out.
     */
    public TagsUpdatedEvent(UpdateCause cause) {
        this.cause = cause;
    }

    public UpdateCause getUpdateCause() {
        return cause;
    }
}
