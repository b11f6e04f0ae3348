/*
 * Stand-in for Fabric (no registry here serves it): the base type of the kits passed to
 * Fabric.with; it does nothing.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
