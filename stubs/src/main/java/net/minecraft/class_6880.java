// Stand-in for Minecraft's RegistryEntry (class_6880); only a type here.
package net.minecraft;

public interface class_6880<T> {
}
