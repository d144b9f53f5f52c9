/*
 * A plain ArrayList of strings tagged as a MaopaoType, adding no behavior of its own.
 */
package com.peltemex.mgt.internal.types;

import java.util.ArrayList;

/**
 * Converter list type
 * 
 */
public class Emails extends ArrayList<String> implements MaopaoType {
    private static final long serialVersionUID = 1L;

}
