/*
 * Stand-in for the Apptimize SDK (no registry here serves it): the code block of a test; the
 * stand-in only ever runs baseline().
 */
package com.apptimize;

public abstract class ApptimizeTest {
    public abstract void baseline();
}
