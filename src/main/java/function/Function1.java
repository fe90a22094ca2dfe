/*
 * A one-argument callable: invoke maps a P1 value to an R.
 */
package function;

public interface Function1<P1, R> extends kotlin.Function<R> {
    public R invoke(P1 p1);
}
