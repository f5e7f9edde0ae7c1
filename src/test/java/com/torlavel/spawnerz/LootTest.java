/*
 * Checks what a stacked mob leaves when it dies: drop amounts in multiply and single mode, a
 * hologram over each dropped item, merging of same-material items up to the maximum stack size,
 * and removal of the hologram when its item leaves. killStack builds a spawner stack, spawns from
 * it and kills the resulting mob. items, drops and holograms then read the console's entity list.
 */
package com.torlavel.spawnerz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.junit.jupiter.api.Test;

class LootTest extends ServerTestBase {

    /** Kills the stack of the type from the spawner at X 64 0 (stacked to the count) and its rests. */
    private String killStack(String type, int x, int count) {
        stackedSpawner(type, x, 0, count);
        run("spawner " + x + " 64 0");
        // 100 damage kills the mob tagged with the full stack count in one hit.
        return run("hit Steve " + find(type.toUpperCase(), "stack=" + count) + " 100");
    }

    /** The amounts of the loaded items of the material, largest first. */
    private List<Integer> items(String material) {
        List<Integer> amounts = new ArrayList<>();
        for (Entity e : console.entities().values()) {
            if (e instanceof Item i && i.getItemStack().getType().name().equals(material)) amounts.add(i.getItemStack().getAmount());
        }
        amounts.sort(Collections.reverseOrder());
        return amounts;
    }

    private int holograms(String text) {
        String list = run("list");
        // The text is used as a regular expression, since split takes one; the number of pieces
        // minus one is the number of matching hologram names.
        return list.split("name=\"" + text + "\"").length - 1;
    }

    @Test
    void multiplyModeMultipliesEachDropByTheStackUpToAFullStack() throws Exception {
        start("drop-mode: multiply");
        killStack("skeleton", 0, 5);
        killStack("enderman", 20, 20);
        // With a skeleton stack of 5, single mode yields 2 bones and 1 arrow per death, so
        // multiply gives 10 and 5.
        assertEquals(List.of(10), items("BONE"));
        assertEquals(List.of(5), items("ARROW"));
        // The enderman stack of 20 is capped at 16, a full stack of ender pearls.
        assertEquals(List.of(16), items("ENDER_PEARL"));
        // start writes config.yml only when none exists, so the file is overwritten directly
        // before the restart.
        Files.writeString(dir.resolve("plugins/SpawnerZ/config.yml"), "drop-mode: single\n");
        restart();
        killStack("skeleton", 40, 5);
        assertEquals(List.of(2), items("BONE"));
        assertEquals(List.of(1), items("ARROW"));
    }

    @Test
    void aDeathsItemsGetHologramsAndMergeByMaterial() throws Exception {
        start();
        killStack("zombie", 0, 3);
        server.tick(2);
        // One death from the zombie stack of 3 leaves 2 rotten flesh with one hologram.
        assertEquals(List.of(2), items("ROTTEN_FLESH"));
        Item item = (Item) console.entities().get(find("DROPPED_ITEM"));
        Entity holo = console.entities().get(find("ARMOR_STAND", "\u00a762 x \u00a7eRotten Flesh"));
        // The item hologram sits 0.5 above the item.
        assertEquals(item.getLocation().getY() + 0.5, holo.getLocation().getY(), 1e-9);
        // Killing the remaining stack of 2 drops more rotten flesh that merges into the first
        // item: 2 + 2 = 4, under a single renamed hologram.
        run("hit Steve " + find("ZOMBIE", "stack=2") + " 100");
        server.tick(2);
        assertEquals(List.of(4), items("ROTTEN_FLESH"));
        assertEquals(1, holograms("\u00a764 x \u00a7eRotten Flesh"));
        assertEquals(0, holograms("\u00a762 x \u00a7eRotten Flesh"));
    }

    @Test
    void aMergeKeepsWhatPassesTheMaxStackOnTheOtherItem() throws Exception {
        start("drop-mode: multiply");
        killStack("zombie", 0, 20);
        server.tick(2);
        run("hit Steve " + find("ZOMBIE", "stack=19") + " 100");
        server.tick(2);
        // Both deaths together leave 78 rotten flesh: one item is filled to 64 and the other keeps
        // the 14 over the limit, each with its own hologram.
        assertEquals(List.of(64, 14), items("ROTTEN_FLESH"));
        assertEquals(1, holograms("\u00a7664 x \u00a7eRotten Flesh"));
        assertEquals(1, holograms("\u00a7614 x \u00a7eRotten Flesh"));
    }

    /** The console ids of the loaded items of the material. */
    private List<String> drops(String material) {
        List<String> ids = new ArrayList<>();
        for (var e : console.entities().entrySet()) {
            if (e.getValue() instanceof Item i && i.getItemStack().getType().name().equals(material)) ids.add(e.getKey());
        }
        return ids;
    }

    @Test
    void aLootHologramGoesWithItsItem() throws Exception {
        start();
        run("join Steve");
        // The spawn reply's second word is the new entity's console id.
        run("hit Steve " + run("spawn skeleton 5 64 5").split(" ")[1] + " 100");
        run("hit Steve " + run("spawn cow 10 64 10").split(" ")[1] + " 100");
        run("hit Steve " + run("spawn cow 14 64 10").split(" ")[1] + " 100");
        server.tick(3);
        // The alternation counts single-item holograms: 1 arrow, 2 beef and 2 leather from the two
        // cows, plus the skeleton's "2 x Bone", for 6.
        assertEquals(6, holograms("\u00a761 x \u00a7e(Arrow|Beef|Leather)") + holograms("\u00a762 x \u00a7eBone"));
        // Each drop then leaves in a different way: picked up, taken by a hopper, despawned, or
        // merged into another item.
        run("pickup Steve " + drops("BONE").get(0));
        run("hopper " + drops("ARROW").get(0));
        run("despawn " + drops("LEATHER").get(0));
        List<String> beef = drops("BEEF");
        assertEquals(2, beef.size());
        run("merge " + beef.get(0) + " " + beef.get(1));
        server.tick(5);
        // The bone and arrow holograms are gone with their items.
        assertEquals(0, holograms("\u00a762 x \u00a7eBone") + holograms("\u00a761 x \u00a7eArrow"));
        // One leather hologram remains from the cow whose leather was not despawned, and the
        // merged beef pair keeps one hologram.
        assertEquals(1, holograms("\u00a761 x \u00a7eLeather"));
        assertEquals(1, holograms("\u00a761 x \u00a7eBeef"));
    }
}
