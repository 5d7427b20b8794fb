// Stand-in for Paper 1.21.1's API: whoever can click in an inventory.
package org.bukkit.entity;

public interface HumanEntity {
}
