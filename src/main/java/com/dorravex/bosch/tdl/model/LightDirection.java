/*
 * Reads a light transition direction from bit 1 of the first list element, without removing that
 * element.
 */
package com.dorravex.bosch.tdl.model;

import java.util.List;

enum LightDirection {
    LIGHT_TO_DARK(0),
    DARK_TO_LIGHT(1);

    private int value;

    LightDirection(int value) {
        this.value = value;
    }

    public static LightDirection fromFlags(List<Integer> buffer) {
        if (buffer != null) {
            // 0x02 gives DARK_TO_LIGHT and 0x05 gives LIGHT_TO_DARK; a null list returns null.
            int value = (buffer.get(0) >> 1) & 0x1;
            for (LightDirection val : values()) {
                if (val.value == value)
                    return val;
            }
        }

        return null;
    }

    @Override
    public String toString() {
        switch (value) {
            case 0:
                return "light to dark";
            case 1:
                return "dark to light";
        }

        return "unknown value (" + value + ")";
     }
}
