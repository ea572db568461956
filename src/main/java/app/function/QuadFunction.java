/*
 * Describes a function taking four typed arguments and returning one result.
 */
package app.function;

public interface QuadFunction<P1,P2,P3,P4,R> {
    /**
     * Sole abstract method, so a lambda can implement this interface.
     */
    R apply(P1 param1, P2 param2, P3 param3, P4 param4);
}
