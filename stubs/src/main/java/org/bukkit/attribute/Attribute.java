// Stand-in for Paper 1.21.1's API: entity attributes.
package org.bukkit.attribute;

public enum Attribute {
    GENERIC_MAX_HEALTH
}
