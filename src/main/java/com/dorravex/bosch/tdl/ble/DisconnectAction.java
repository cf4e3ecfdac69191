/*
 * An RxJava Func1 that passes its argument straight through, exposed as a single shared instance.
 */
package com.dorravex.bosch.tdl.ble;

import rx.Observable;
import rx.functions.Func1;

public final class DisconnectAction implements Func1 {
    public static final DisconnectAction INSTANCE = new DisconnectAction();

    private DisconnectAction() {
    }

    @Override
    public final Object call(Object source) {
        return source;
    }
}
