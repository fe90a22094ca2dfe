/*
 * Keeps a running count and int sum of added values; the one-argument constructor starts at one
 * value, reset zeroes both, and total wraps on int overflow.
 */
package app.util2;

public class Accumulator {
    public int count = 0 ;
    public int total ;

    public Accumulator() {
    }

    public Accumulator( int value ) {
        count = 1 ;
        total = value ;
    }

    public void add( int value ) {
        ++count ;
        total += value ;
    }

    public void reset() {
        count = 0 ;
        total = 0 ;
    }
}
