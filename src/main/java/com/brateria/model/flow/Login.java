package com.brateria.model.flow;

/**
 * Marker interface with no members.
 */
public interface Login {
}
