// Stand-in for the DecentHolograms plugin: its static API. Holograms are kept by name; making,
// relining and removing one is reported on the server log.
package eu.decentsoftware.holograms.api;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;

import eu.decentsoftware.holograms.api.holograms.Hologram;

public final class DHAPI {
    private static final Map<String, Hologram> HOLOGRAMS = new ConcurrentHashMap<>();

    private DHAPI() { }

    /** Makes the hologram, replacing one of the same name. */
    public static Hologram createHologram(String name, Location location, List<String> lines) {
        Hologram h = new Hologram(name, location, lines);
        HOLOGRAMS.put(name, h);
        report("Created hologram " + name + " at " + where(location) + ": " + lines);
        return h;
    }

    public static Hologram getHologram(String name) { return HOLOGRAMS.get(name); }

    public static void removeHologram(String name) {
        if (HOLOGRAMS.remove(name) != null) report("Removed hologram " + name);
    }

    public static void moveHologram(String name, Location location) {
        Hologram h = HOLOGRAMS.get(name);
        if (h == null) throw new IllegalArgumentException("No hologram " + name);
        h.setLocation(location);
    }

    public static void setHologramLines(Hologram hologram, List<String> lines) {
        hologram.setLines(lines);
        report("Set lines of hologram " + hologram.getName() + ": " + lines);
    }

    /** Every hologram, for a look at what is shown. */
    public static Map<String, Hologram> getHolograms() { return Map.copyOf(HOLOGRAMS); }

    static void report(String message) { Bukkit.getServer().getLogger().info("[DecentHolograms] " + message); }

    static String where(Location l) { return l.getWorld().getName() + " " + l.getX() + " " + l.getY() + " " + l.getZ(); }

    /** Deleting a hologram forgets it by name. */
    public static void forget(Hologram hologram) {
        if (HOLOGRAMS.remove(hologram.getName(), hologram)) report("Removed hologram " + hologram.getName());
    }
}
