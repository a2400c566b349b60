// Stand-in for Minecraft's SoundEvent (class_3414); only a type here.
package net.minecraft;

public class class_3414 {
}
