/**
 * Holds play for a number of updates: the short pause that marks a placed, calmed or dropped
 * creature. The start keeps drawing while it holds.
 */
public final class Timer {
    private static int remaining;
    
    public final static void start(int updates) {
        remaining = updates;
    }
    /**
     * Counts one update off the hold; true while play is still held.
     */
    public final static boolean tick() {
        if (remaining > 0) {
            remaining--;
            return true;
        }
        return false;
    }
}
