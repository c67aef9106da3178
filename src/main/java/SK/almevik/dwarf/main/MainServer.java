/*
 * Root server of the service tree, owning the Console that runs command lines against it.
 */
package SK.almevik.dwarf.main;

import SK.almevik.dwarf.GenericServer;

/**
 * The root of the service tree.
 */
public class MainServer extends GenericServer {

    private Console console = new Console(this);

    public MainServer(String name) {
        super(name);
    }

    public Console getConsole() {
        return console;
    }
}
