// Stand-in for Paper 1.21.1's API: objective criteria.
package org.bukkit.scoreboard;

public enum Criteria {
    DUMMY
}
