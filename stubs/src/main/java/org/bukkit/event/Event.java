// Stand-in for Paper 1.21.1's API: the base of all events.
package org.bukkit.event;

public abstract class Event {
}
