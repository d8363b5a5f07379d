package com.appyet.view.observablescrollview;

/**
 * Direction of the content during a touch gesture: UP when it scrolled up (further down the list).
 */
public enum ScrollState {STOP, UP, DOWN}
