/*
 * A HashMap that builds a missing value the first time its key is asked for. Each constructor
 * stores exactly one creator, and the getOrCreate overload with the matching argument count calls
 * it. The other creator fields stay null, so calling an overload whose creator was not set throws
 * a NullPointerException once a key is missing.
 */
package lmu.utils;

import java.util.HashMap;

public class AutoHashMap<A,B> extends HashMap<A,B> {

    Creator<B> creator;
    Creator1<B> creator1;
    Creator2<B> creator2;
    Creator3<B> creator3;

    public AutoHashMap(Creator1<B> creator) {
        creator1 = creator;
    }

    public AutoHashMap(Creator2<B> creator) {
        creator2 = creator;
    }

    public AutoHashMap(Creator3<B> creator) {
        creator3 = creator;
    }

    public AutoHashMap(Creator<B> creator) {
        this.creator = creator;
    }

    public interface Creator<B> {
        B create(Object... args);
    }

    public interface Creator1<B> {
        B create();
    }

    public interface Creator2<B> {
        B create(Object arg);
    }

    public interface Creator3<B> {
        B create(Object arg, Object arg2);
    }

    public B getOrCreate(A key, Object val) {
        B a = get(key);
        // A key mapped to null counts as missing, so the creator runs again and overwrites that
        // entry.
        if (a != null) return a;

        B b = this.creator2.create(val);
        put(key, b);

        return b;
    }

    public B getOrCreate(A key, Object val, Object val2) {
        B a = get(key);
        if (a != null) return a;

        B b = this.creator3.create(val, val2);
        put(key, b);

        return b;
    }

    /**
     * A call with exactly one extra argument resolves to the single-Object overload, not to this
     * varargs one.
     */
    public B getOrCreate(A key, Object... val) {
        B a = get(key);
        if (a != null) return a;

        B b = this.creator.create(val);
        put(key, b);

        return b;
    }

    public B getOrCreate(A key) {
        B a = get(key);
        if (a != null) return a;

        B b = this.creator1.create();
        put(key, b);

        return b;
    }


}
