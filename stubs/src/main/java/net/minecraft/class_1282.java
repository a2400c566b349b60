// Stand-in for Minecraft's DamageSource (class_1282); only a type here.
package net.minecraft;

public class class_1282 {
}
