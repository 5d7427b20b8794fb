// Stand-in for Paper 1.21.1's API: game modes.
package org.bukkit;

public enum GameMode {
    SURVIVAL, ADVENTURE
}
