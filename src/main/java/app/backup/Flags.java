/*
 * Integer constants for the on (1) and off (0) flag states.
 */
package app.backup;

public class Flags {
    public static final Integer FLAG_ON  = Integer.valueOf(1);
    public static final Integer FLAG_OFF = Integer.valueOf(0);
}
