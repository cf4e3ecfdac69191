/*
 * An RxJava Func1 that returns its input unchanged, shared through one stateless instance.
 */
package com.dorravex.bosch.tdl.ble;

import rx.Observable;
import rx.functions.Func1;

public final class ConnectAction implements Func1 {
    public static final ConnectAction INSTANCE = new ConnectAction();

    private ConnectAction() {
    }

    @Override
    public final Object call(Object source) {
        return source;
    }
}
