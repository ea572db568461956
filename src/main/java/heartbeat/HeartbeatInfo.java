/*
 * Declares a lookup of which heartbeat scope is due for a string key; Scope pairs each level with
 * an int from 0 to 3.
 */
package heartbeat;

public interface HeartbeatInfo {
    Scope getScope(String str);

    public enum Scope {
        NONE(0),
        SDK(1),
        GLOBAL(2),
        COMBINED(3);

        private final int value;

        public int getValue() {
            return this.value;
        }

        private Scope(int value) {
            this.value = value;
        }
    }

}
