package com.ralnenor;

/**
 * Marks a Bluetooth reader controller that also takes contactless (tapped) cards.
 */
public interface ContactlessReaderListener {
}
