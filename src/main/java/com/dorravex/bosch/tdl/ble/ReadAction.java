/*
 * An RxJava Func1 returning its input as is, reachable only through the shared INSTANCE.
 */
package com.dorravex.bosch.tdl.ble;

import rx.Observable;
import rx.functions.Func1;

public final class ReadAction implements Func1 {
    public static final ReadAction INSTANCE = new ReadAction();

    private ReadAction() {
    }

    @Override
    public final Object call(Object source) {
        return source;
    }
}
