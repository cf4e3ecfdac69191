/*
 * An RxJava Func1 that hands back its argument untouched, through a single shared instance.
 */
package com.dorravex.bosch.tdl.ble;

import rx.Observable;
import rx.functions.Func1;

public final class ScanAction implements Func1 {
    public static final ScanAction INSTANCE = new ScanAction();

    private ScanAction() {
    }

    @Override
    public final Object call(Object source) {
        return source;
    }
}
