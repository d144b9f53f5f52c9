package com.peltemex.mgt.internal.types;

/**
 * Marker interface for the app's data types.
 *
 */
public interface MaopaoType {
	
}
