// Stand-in for Paper 1.21.1's API: a chest-like inventory of slots.
package org.bukkit.inventory;

import java.util.Arrays;
import java.util.StringJoiner;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/**
 * Keeps no holder or viewers, unlike Bukkit's Inventory, whose getHolder and getViewers have no
 * counterpart here.
 */
public class Inventory {
    private final ItemStack[] items;
    private final Component title;

    public Inventory(int size, Component title) {
        if (size <= 0 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Size for custom inventory must be a multiple of 9 between 9 and 54 slots (got " + size + ")");
        }
        this.items = new ItemStack[size];
        this.title = title;
    }

    public int getSize() {
        return items.length;
    }

    public ItemStack getItem(int slot) {
        return items[slot];
    }

    public void setItem(int slot, ItemStack item) {
        items[slot] = item;
    }

    public void clear() {
        Arrays.fill(items, null);
    }

    @Override
    public String toString() {
        StringJoiner text = new StringJoiner(", ", PlainTextComponentSerializer.plainText().serialize(title) + " [", "]");
        for (int slot = 0; slot < items.length; slot++) {
            if (items[slot] != null) {
                text.add("slot " + slot + ": " + items[slot]);
            }
        }
        return text.toString();
    }
}
