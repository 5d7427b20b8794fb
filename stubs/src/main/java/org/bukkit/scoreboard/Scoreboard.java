// Stand-in for Paper 1.21.1's API: a set of objectives; its text is the sidebar's.
package org.bukkit.scoreboard;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.kyori.adventure.text.Component;

/**
 * Holds objectives by name, and its added toString shows one sidebar objective, any one of them
 * when several claim SIDEBAR.
 */
public class Scoreboard {
    final Map<String, Objective> objectives = new ConcurrentHashMap<>();

    public Objective registerNewObjective(String name, Criteria criteria, Component displayName) {
        if (objectives.containsKey(name)) {
            throw new IllegalArgumentException("An objective of name '" + name + "' already exists");
        }
        Objective objective = new Objective(this, name, displayName);
        objectives.put(name, objective);
        return objective;
    }

    public Objective getObjective(String name) {
        return objectives.get(name);
    }

    @Override
    public String toString() {
        return objectives.values().stream().filter(o -> o.displaySlot == DisplaySlot.SIDEBAR)
                .map(Objective::toString).findFirst().orElse("(empty)");
    }
}
