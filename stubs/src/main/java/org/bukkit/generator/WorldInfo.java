// Stand-in for Paper 1.21.1's API: what a generator is told of its world.
package org.bukkit.generator;

public interface WorldInfo {
    String getName();
}
