/*
 * Stand-in for the NOD32 antivirus engine, which cannot be had here: it is
 * not the engine, only what NOD32Antivir calls of it.
 */
package sk.gnome.nod32;

/**
 * Stand-in: one entry of a scan log.
 */
public class NOD32Log {

    private String text;

    NOD32Log(String text) {
        this.text = text;
    }

    public String toString() {
        return text;
    }
}
