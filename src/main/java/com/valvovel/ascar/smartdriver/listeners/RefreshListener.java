/*
 * Callback for asking a screen to reload its shown data.
 */
package com.valvovel.ascar.smartdriver.listeners;

public interface RefreshListener {
    void refresh();
}
