// Stand-in for the DecentHolograms plugin: a named hologram with its location and lines.
package eu.decentsoftware.holograms.api.holograms;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;

public class Hologram {
    private final String name;
    private Location location;
    private List<String> lines;

    public Hologram(String name, Location location, List<String> lines) {
        this.name = name;
        this.location = location.clone();
        this.lines = new ArrayList<>(lines);
    }

    public String getName() { return name; }
    public Location getLocation() { return location.clone(); }
    public void setLocation(Location location) { this.location = location.clone(); }
    public List<String> getLines() { return new ArrayList<>(lines); }
    public void setLines(List<String> lines) { this.lines = new ArrayList<>(lines); }
    /**
     * Only drops it from DHAPI's map, whereas DecentHolograms also despawns it for viewers.
     */
    public void delete() { eu.decentsoftware.holograms.api.DHAPI.forget(this); }
}
