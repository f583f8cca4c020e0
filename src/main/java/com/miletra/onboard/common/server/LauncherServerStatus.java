/*
 * Server roles, each with a fixed numeric id. fromId maps an id back to its role by scanning
 * values, and returns NONE for any id that matches none of them.
 */
package com.miletra.onboard.common.server;

public enum LauncherServerStatus {
    NONE(0), PENDING(1), REDIRECT(2), PRIMARY(3);

    private final int id;

    LauncherServerStatus(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public static LauncherServerStatus fromId(int id) {
        for (LauncherServerStatus s : values()) {
            if (s.id == id) {
                return s;
            }
        }
        return NONE;
    }
}
