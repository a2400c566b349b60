// Stand-in for Minecraft's Direction (class_2350): UP only.
package net.minecraft;

public enum class_2350 { field_11036 }
