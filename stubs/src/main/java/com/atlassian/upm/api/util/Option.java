/* Stand-in for the Jira host (stubs/): not the real host API, only the members this plug-in calls. */
package com.atlassian.upm.api.util;

import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;

/** A value that may be absent; iterating gives the value once, or nothing. */
public abstract class Option<A> implements Iterable<A> {

    public abstract boolean isDefined();

    public abstract A get();

    public static <A> Option<A> none() {
        return new Option<A>() {
            public boolean isDefined() { return false; }
            public A get() { throw new NoSuchElementException("none"); }
            public Iterator<A> iterator() { return Collections.emptyIterator(); }
        };
    }

    public static <A> Option<A> some(A value) {
        if (value == null) {
            throw new NullPointerException("some(null)");
        }
        return new Option<A>() {
            public boolean isDefined() { return true; }
            public A get() { return value; }
            public Iterator<A> iterator() { return Collections.singleton(value).iterator(); }
        };
    }
}
