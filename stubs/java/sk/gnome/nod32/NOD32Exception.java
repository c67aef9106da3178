/*
 * Stand-in for the NOD32 antivirus engine, which cannot be had here: it is
 * not the engine, only what NOD32Antivir calls of it.
 */
package sk.gnome.nod32;

import java.io.IOException;

/**
 * Stand-in: an error of the scanner.
 */
public class NOD32Exception extends IOException {

    public NOD32Exception(String message) {
        super(message);
    }
}
