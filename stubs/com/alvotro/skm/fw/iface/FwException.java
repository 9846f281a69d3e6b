/*
 * Stand-in for the SKM framework (not available here): the error a service answers when it
 * refuses a call, with its reason in what.
 */
package com.alvotro.skm.fw.iface;

public class FwException extends Exception {
    public String what;

    public FwException(String what) {
        super(what);
        this.what = what;
    }
}
