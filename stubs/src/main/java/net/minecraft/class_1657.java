// Stand-in for Minecraft's PlayerEntity (class_1657).
package net.minecraft;

public abstract class class_1657 extends class_1297 {
    /** getName */
    public abstract class_2561 method_5477();
}
