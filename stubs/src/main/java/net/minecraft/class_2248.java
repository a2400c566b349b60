// Stand-in for Minecraft's Block (class_2248): only a name, which toString gives ("stone").
package net.minecraft;

public record class_2248(String name) {
    @Override
    public String toString() { return name; }
}
