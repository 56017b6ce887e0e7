// Stand-in of the host platform class kd.bos.servicehelper.inte.InteServiceHelper, written from this project's callers.
package kd.bos.servicehelper.inte;

import kd.bos.entity.format.FormatObject;

public final class InteServiceHelper {
    private InteServiceHelper() {
    }

    /** No user has a personal format set, so there is none to return. */
    public static FormatObject getUserFormat(long userId) {
        return null;
    }
}
