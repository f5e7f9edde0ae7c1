/*
 * Checks the /givespawner command: the items it hands out for one type or for every living type,
 * one error reply per bad input with nothing given, the permission check, and tab completion for
 * each argument. Steve joins without op and Alex as op, so the same command can be tried from
 * both.
 */
package com.torlavel.spawnerz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.bukkit.Material;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GiveSpawnerCommandTest extends ServerTestBase {

    /**
     * The console runs commands unless a line starts with "as", so Steve's join without op matters
     * only for the permission case.
     */
    @BeforeEach
    void players() throws Exception {
        start();
        run("join Steve");
        run("join Alex op");
    }

    private PlayerInventory inventory() { return server.getPlayerExact("Steve").getInventory(); }

    @Test
    void givesSpawnerItemsOfOneType() {
        assertEquals("\u00a7aGave 3 ZOMBIE spawner(s) to Steve", run("givespawner Steve zombie 3"));
        ItemStack item = inventory().getItem(0);
        assertEquals(Material.SPAWNER, item.getType());
        assertEquals(3, item.getAmount());
        BlockStateMeta meta = (BlockStateMeta) item.getItemMeta();
        assertEquals(EntityType.ZOMBIE, ((CreatureSpawner) meta.getBlockState()).getSpawnedType());
        // The display name is the entity's friendly name followed by "Spawner", with a colour
        // prefix.
        assertEquals("\u00a7cZombie Spawner", meta.getDisplayName());
    }

    @Test
    void givesEveryLivingType() {
        // The expected count comes from the server's own EntityType list, so the assertion holds
        // whatever set of living types that enum has.
        long living = java.util.Arrays.stream(EntityType.values()).filter(EntityType::isAlive).count();
        assertEquals("\u00a7aGave 2 of " + living + " spawner types to Steve", run("givespawner Steve all 2"));
        for (int i = 0; i < living; i++) {
            assertEquals(2, inventory().getItem(i).getAmount());
        }
        // Each type fills exactly one slot from 0 upward, so the slot right after the last one is
        // empty.
        assertNull(inventory().getItem((int) living));
    }

    @Test
    void eachMistakeGetsItsAnswerAndGivesNothing() {
        assertEquals("\u00a7cUsage: /givespawner <player> <spawner-type|all> <amount>", run("givespawner Steve zombie"));
        assertEquals("\u00a7cPlayer not found: Bob", run("givespawner Bob zombie 1"));
        assertEquals("\u00a7cInvalid amount: 0", run("givespawner Steve zombie 0"));
        assertEquals("\u00a7cInvalid amount: -2", run("givespawner Steve zombie -2"));
        assertEquals("\u00a7cInvalid amount: x", run("givespawner Steve zombie x"));
        // "as Steve" runs the command as the non-op player; the reply arrives as a message to him,
        // hence the "[to Steve]" prefix.
        assertEquals("[to Steve] \u00a7cYou don't have permission to use this command.", run("as Steve givespawner Steve zombie 1"));
        assertEquals("\u00a7cUnknown spawner type: dragon. Use an entity type name or 'all'.", run("givespawner Steve dragon 1"));
        // None of the rejected commands above put anything in Steve's inventory.
        assertNull(inventory().getItem(0));
        assertEquals("[to Alex] \u00a7aGave 1 ZOMBIE spawner(s) to Steve", run("as Alex givespawner Steve zombie 1"));
    }

    @Test
    void completesPlayersTypesAndAmounts() {
        assertEquals("tab: Steve", run("tab - givespawner st"));
        assertEquals("tab: Steve, Alex", run("tab Steve givespawner "));
        // "all" is offered before the types whatever the prefix, and the prefix matches type names
        // regardless of case.
        assertEquals("tab: all, CAVE_SPIDER, CHICKEN, COW, CREEPER", run("tab - givespawner Steve c"));
        // ARROW is not a living type, so only "all" remains.
        assertEquals("tab: all", run("tab - givespawner Steve arrow"));
        // Amount suggestions are filtered by prefix: "1" keeps 1 and 16, "3" keeps only 32.
        assertEquals("tab: 1, 16", run("tab - givespawner Steve zombie 1"));
        assertEquals("tab: 32", run("tab - givespawner Steve zombie 3"));
    }
}
