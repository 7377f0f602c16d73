package com.evdetor.controlrollapp3;

/**
 * Recibe las pulsaciones del botón Home.
 */
@SuppressWarnings("ALL")
interface OnHomePressedListener {
    /**
     * Implementations receive short and long Home presses through separate callbacks.
     */
    public void onHomeLongPressed();

    public void onHomePressed();
}
