// Stand-in for the DecentHolograms plugin: the plugin that the server loads; the holograms live in
// DHAPI.
package eu.decentsoftware.holograms.standin;

public class DecentHologramsPlugin extends org.bukkit.plugin.java.JavaPlugin {
}
