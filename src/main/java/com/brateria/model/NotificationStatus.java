/*
 * Two notification states, active and mute, with lower-case constant names.
 */
package com.brateria.model;

public enum NotificationStatus {
    active,
    mute
}
