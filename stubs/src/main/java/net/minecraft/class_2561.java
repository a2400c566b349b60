// Stand-in for Minecraft's Text (class_2561): a literal string.
package net.minecraft;

public final class class_2561 {
    private final String text;

    private class_2561(String text) { this.text = text; }

    /** Text.literal */
    public static class_2561 method_43470(String text) { return new class_2561(text); }

    public String getString() { return text; }
}
