/*
 * Recursive fact, whose base case writes last through record, and bonus, which reads level written
 * from MainActivity.
 */
package com.example.sample;

public class Scores {
    static int level;
    static int last;

    public static int fact(int n) {
        if (n <= 1) {
            record(n);
            return 1;
        }
        return n * fact(n - 1);
    }

    static void record(int n) {
        last = n;
    }

    public int bonus() {
        return level * 2;
    }
}
