// Stand-in for Paper 1.21.1's API: one property of a game profile, such as its textures.
package com.destroystokyo.paper.profile;

public record ProfileProperty(String name, String value) {
}
