/*
 * One check that returns whether loading validation passed.
 */
package com.ixlanor.helpdesk.listener;

public interface ResourcesValidation {

    boolean onLoadingValidation();

}
