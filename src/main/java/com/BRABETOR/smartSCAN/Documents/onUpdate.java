/*
 * Marker interface that declares no methods.
 */
package com.BRABETOR.smartSCAN.Documents;

public interface onUpdate {
}
