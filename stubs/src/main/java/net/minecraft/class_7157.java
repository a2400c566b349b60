// Stand-in for Minecraft's CommandRegistryAccess (class_7157); only a type here.
package net.minecraft;

public class class_7157 {
}
