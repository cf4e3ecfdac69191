/*
 * Decodes a firmware version from an integer list, reading and removing elements from the caller's
 * list so that later parsers continue after it. Only build decides equality and the hash.
 */
package com.dorravex.bosch.tdl.model;

import java.util.List;

public class FirmwareVersion {
    public final int major;
    public final int minor;
    public final int patch;
    public final int build;
    public final String versionString;

    private FirmwareVersion(int major, int minor, int patch, int build, String versionString) {

        this.major              = major;
        this.minor              = minor;
        this.patch              = patch;
        this.build              = build;
        this.versionString      = versionString;

    }

    public static FirmwareVersion parse(List<Integer> data) {
        return parseVersion(data);
    }

    /**
     * Drops the first element. When more than four remain, it reads the next four low byte first:
     * for [0x05, 0x2A, 0x03, 0x01], major is 1, minor 3, patch 2 (the high nibble of 0x2A) and
     * build 0xA05, which is 2565. With four or fewer left, every field is zero and nothing more is
     * removed.
     */
    private static FirmwareVersion parseVersion(List<Integer> buffer) {
        int major = 0, minor = 0, patch = 0, build;
        String versionString = null;

        buffer.remove(0);

        if (buffer.size() > 4) {
            major       = buffer.get(3);
            minor       = buffer.get(2);
            patch       = buffer.get(1) >> 4;
            build       = ((buffer.get(1) & 0x0F) << 8) | buffer.get(0);
            // versionString stays null unless the major element is 0xFF; then it is built from the
            // three lower raw values.
            if (major == 0xFF) {
                versionString = "v" + buffer.get(2) + "." + buffer.get(1) + "." + buffer.get(0);
            }

            // Delete all four used bytes
            for (int i = 0; i < 4; ++i)
                buffer.remove(0);
        } else {
            build = 0;
        }

        return new FirmwareVersion(major, minor, patch, build, versionString);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        FirmwareVersion that = (FirmwareVersion) o;
        return build == that.build;
    }

    @Override
    public int hashCode() {
        return build;
    }
}
