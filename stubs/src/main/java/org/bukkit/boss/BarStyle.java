// Stand-in for Paper 1.21.1's API: boss bar styles.
package org.bukkit.boss;

public enum BarStyle {
    SOLID
}
