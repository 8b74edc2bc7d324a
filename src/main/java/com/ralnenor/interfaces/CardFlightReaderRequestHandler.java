package com.ralnenor.interfaces;

/**
 * Handed along with a reader request (initialize, CAPK list and update).
 */
public interface CardFlightReaderRequestHandler {
}
