// Stand-in for Minecraft's PlayerActionC2SPacket (class_2846) and its Action (class_2847):
// START_DESTROY_BLOCK and ABORT_DESTROY_BLOCK.
package net.minecraft;

public class class_2846 {
    public enum class_2847 { field_12968, field_12971 }
}
