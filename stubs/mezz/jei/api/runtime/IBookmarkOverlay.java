// Stand-in of JEI 11's IBookmarkOverlay for the Pack AI build: only the members the mod (and the JEI stand-in host) calls.
package mezz.jei.api.runtime;

/** The bookmark panel of JEI's overlay (the mod reaches its list by reflection). */
public interface IBookmarkOverlay {
}
