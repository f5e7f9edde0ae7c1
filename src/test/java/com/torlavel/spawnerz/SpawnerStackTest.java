/*
 * Checks spawner stacks made by placing spawner items: hologram look and position, stacking on a
 * click with the same type, new placement with another type, the max-stack limit, item use per
 * game mode, breaking one off at a time with drops by player, and restoring stacks from stacks.yml
 * after a restart or chunk load. placeZombieSpawner starts the server and places the first spawner
 * at 0 64 0 by clicking the grass beneath it.
 */
package com.torlavel.spawnerz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.junit.jupiter.api.Test;

class SpawnerStackTest extends ServerTestBase {

    /** Steve (op) places a zombie spawner at 0 64 0 and keeps the rest of the given items. */
    private void placeZombieSpawner(int items, String... config) throws Exception {
        start(config);
        run("join Steve op");
        run("givespawner Steve zombie " + items);
        assertEquals("placed SPAWNER at 0 64 0", run("click Steve 0 63 0"));
    }

    /**
     * How many spawner items remain in Steve's hand.
     */
    private int held() { return server.getPlayerExact("Steve").getInventory().getItemInMainHand().getAmount(); }

    @Test
    void placingMakesAStackWithItsHologram() throws Exception {
        placeZombieSpawner(1);
        assertEquals("SPAWNER spawns=ZOMBIE", run("block 0 64 0"));
        ArmorStand stand = (ArmorStand) console.entities().get(find("ARMOR_STAND"));
        assertEquals("\u00a761 x \u00a7eZombie", stand.getCustomName());
        assertFalse(stand.isVisible());
        assertTrue(stand.isMarker());
        // The hologram is an invisible marker stand at the block centre, 1.4 above the block.
        assertEquals(new org.bukkit.Location(stand.getWorld(), 0.5, 65.4, 0.5), stand.getLocation());
        server.tick(1);
        // stacks.yml is written a tick after placement.
        assertTrue(read("stacks.yml").contains("type: ZOMBIE"));
    }

    @Test
    void clickingWithTheSameTypeStacksAndAnotherTypePlacesANewStack() throws Exception {
        placeZombieSpawner(3);
        // A click with the same type is cancelled and stacks instead of placing a block above; 3
        // items minus one placed and one stacked leaves 1 in hand.
        assertEquals("PlayerInteractEvent cancelled", run("click Steve 0 64 0"));
        assertEquals("AIR", run("block 0 65 0"));
        find("ARMOR_STAND", "\u00a762 x \u00a7eZombie");
        assertEquals(1, held());
        run("givespawner Steve skeleton 1");
        // Slot 1 holds the skeleton spawner, so the same click now places a new block on top with
        // its own hologram.
        run("slot Steve 1");
        assertEquals("placed SPAWNER at 0 65 0", run("click Steve 0 64 0"));
        assertEquals("SPAWNER spawns=SKELETON", run("block 0 65 0"));
        find("ARMOR_STAND", "\u00a761 x \u00a7eSkeleton");
        find("ARMOR_STAND", "\u00a762 x \u00a7eZombie");
    }

    @Test
    void stackingStopsAtMaxStackAndUsesItemsOnlyInSurvival() throws Exception {
        placeZombieSpawner(6, "max-stack: 3");
        // With max-stack 3, the first two clicks stack to 3 and the third is refused, so 6 − 3 = 3
        // items stay in hand.
        run("click Steve 0 64 0");
        run("click Steve 0 64 0");
        run("click Steve 0 64 0");
        find("\u00a763 x \u00a7eZombie");
        assertEquals(3, held());
        // The break takes the stack down to 2; in creative the click brings it back to 3 without
        // using an item.
        run("break Steve 0 64 0");
        run("gamemode Steve creative");
        run("click Steve 0 64 0");
        find("\u00a763 x \u00a7eZombie");
        assertEquals(3, held());
    }

    @Test
    void breakingTakesOneOffAndDropsAnItemAsTheRulesSay() throws Exception {
        placeZombieSpawner(4);
        run("click Steve 0 64 0");
        run("click Steve 0 64 0");
        // The last item goes to a separate single spawner at 5 64 5, while the stack at 0 64 0
        // holds 3.
        run("click Steve 5 63 5");
        run("join Alex");
        run("give Alex iron_pickaxe");
        // Alex's break is cancelled as an event but still takes one off, leaving 2 with the block
        // in place; neither of Alex's breaks drops an item.
        assertEquals("BlockBreakEvent cancelled", run("break Alex 0 64 0"));
        find("\u00a762 x \u00a7eZombie");
        assertEquals("broke 5 64 5", run("break Alex 5 64 5"));
        assertEquals(0, items());
        run("give Steve iron_pickaxe");
        // Steve's break takes the stack to 1 and drops one item; his next break removes the block
        // and drops a second.
        run("break Steve 0 64 0");
        find("\u00a761 x \u00a7eZombie");
        assertEquals("SPAWNER spawns=ZOMBIE", run("block 0 64 0"));
        assertEquals(1, items());
        assertEquals("broke 0 64 0", run("break Steve 0 64 0"));
        assertEquals("AIR", run("block 0 64 0"));
        assertEquals(2, items());
        String list = run("list");
        // The dropped item keeps the spawner's display name and spawn type, and no hologram stand
        // is left.
        assertTrue(list.contains("0 64 0 item=SPAWNER x1 name=\"\u00a7cZombie Spawner\" spawns=ZOMBIE"), list);
        assertFalse(list.contains("ARMOR_STAND"), list);
    }

    private long items() { return console.entities().values().stream().filter(e -> e instanceof org.bukkit.entity.Item).count(); }

    @Test
    void aRestartPutsEachStoredStackBack() throws Exception {
        placeZombieSpawner(2);
        run("click Steve 0 64 0");
        // The restart restores the stack of 2 and its hologram from stacks.yml.
        restart();
        assertEquals("SPAWNER spawns=ZOMBIE", run("block 0 64 0"));
        find("ARMOR_STAND", "\u00a762 x \u00a7eZombie");
        String stored = read("stacks.yml");
        for (String line : new String[] {"world: world", "x: 0", "y: 64", "z: 0", "type: ZOMBIE", "count: 2"}) {
            assertTrue(stored.contains(line), stored);
        }
    }

    @Test
    void loadingAChunkPutsAMissingSpawnerBack() throws Exception {
        placeZombieSpawner(1);
        run("unload 0 0");
        // The block is cleared while its chunk is unloaded; loading the chunk puts the spawner and
        // its hologram back.
        run("setblock 0 64 0 air");
        run("load 0 0");
        assertEquals("SPAWNER spawns=ZOMBIE", run("block 0 64 0"));
        Entity stand = console.entities().get(find("ARMOR_STAND"));
        assertEquals("\u00a761 x \u00a7eZombie", stand.getCustomName());
    }
}
