/*
 * Lets a listener react each time the tracked card state changes.
 */
package com.ralnenor;

/**
 * Told when the card's state changes; it gets the state the card was in before the change.
 */
public interface CardStateListener {
    void onCardStateChanged(CardState newState);
}
