/*
 * Wraps track 2's service code text so it can travel inside Serializable objects; toString gives
 * the text back unchanged.
 */
package com.ralnenor;

import java.io.Serializable;

/**
 * The three-digit service code of track 2.
 */
public class ServiceCode implements Serializable {

    private final String code;

    public ServiceCode(String code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return code;
    }
}
