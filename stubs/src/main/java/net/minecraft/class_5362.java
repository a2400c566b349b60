// Stand-in for Minecraft's ExplosionBehavior (class_5362); only a type here.
package net.minecraft;

public class class_5362 {
}
