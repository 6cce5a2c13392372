// Stand-in for Minecraft's Component. The stand-in server has no language files, so a
// translatable component reads as its key.
package net.minecraft.network.chat;

public class Component {
    private final String text;

    private Component(final String text) {
        this.text = text;
    }

    /** literal */
    public static Component m_237113_(final String text) {
        return new Component(text);
    }

    /** translatable */
    public static Component m_237115_(final String key) {
        return new Component(key);
    }

    public String getString() {
        return text;
    }
}
