// Stand-in for Paper 1.21.1's API: marks a class that holds event handlers.
package org.bukkit.event;

public interface Listener {
}
