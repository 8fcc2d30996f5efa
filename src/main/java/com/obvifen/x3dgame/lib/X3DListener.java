package com.obvifen.x3dgame.lib;

/**
 * Callback the engine's dialogs run when their action button is pressed.
 */
public interface X3DListener {
    void x3dCallback();
}
