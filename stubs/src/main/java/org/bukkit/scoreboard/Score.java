// Stand-in for Paper 1.21.1's API: one entry's score in an objective.
package org.bukkit.scoreboard;

public interface Score {
    void setScore(int score);
}
