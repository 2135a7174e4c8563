/*
 * Pairs a value in its local form with the string form the server expects, plus a flag for whether
 * the local side should also be updated.
 */
package com.ixlanor.helpdesk.model;

/**
 * Holds a local value together with its server value.
 */
public class ValueObject {

    Object localValue;
    String serverValue;
    /**
     * Defaults to true, so the two-argument constructor always requests a local update. Only the
     * three-argument form can turn it off.
     */
    boolean isUpdateLocal = true;

    public ValueObject(Object localValue, String serverValue) {
        this.localValue = localValue;
        this.serverValue = serverValue;
    }

    public ValueObject(Object localValue, String serverValue, boolean isUpdateLocal) {
        this.localValue = localValue;
        this.serverValue = serverValue;
        this.isUpdateLocal = isUpdateLocal;
    }

    public String getServerValue() {
        return this.serverValue;
    }

    public Object getLocalValue() {
        return this.localValue;
    }

    public boolean isUpdateLocal() {
        return this.isUpdateLocal;
    }
}
