/*
 * Stand-in for the NOD32 antivirus engine, which cannot be had here: it is
 * not the engine, only what NOD32Antivir calls of it.
 */
package sk.gnome.nod32;

/**
 * Stand-in: the result of a scan; status 1 is a virus found, 0 clean.
 */
public class NOD32Result {

    private int status;

    private String verdict;

    private NOD32Log[] log;

    NOD32Result(int status, String verdict, String file) {
        this.status = status;
        this.verdict = verdict;
        this.log = new NOD32Log[] { new NOD32Log(file + " - " + verdict) };
    }

    public int getStatus() {
        return status;
    }

    public NOD32Log[] getScanLog() {
        return log;
    }

    public String toString() {
        return verdict;
    }
}
