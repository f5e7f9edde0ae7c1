// Stand-in for the Minecraft server (Bukkit API): an item's display name.
package org.bukkit.inventory.meta;

public class ItemMeta implements Cloneable {
    private String displayName;

    public String getDisplayName() { return displayName; }
    public void setDisplayName(String name) { this.displayName = name; }

    @Override
    public ItemMeta clone() {
        try {
            return (ItemMeta) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) { return o != null && o.getClass() == getClass() && java.util.Objects.equals(((ItemMeta) o).displayName, displayName); }

    @Override
    public int hashCode() { return java.util.Objects.hashCode(displayName); }
}
