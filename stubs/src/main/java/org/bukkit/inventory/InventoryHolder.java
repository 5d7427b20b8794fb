// Stand-in for Paper 1.21.1's API: the owner of an inventory.
package org.bukkit.inventory;

public interface InventoryHolder {
}
