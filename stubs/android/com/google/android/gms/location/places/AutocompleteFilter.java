/*
 * Stand-in for Google Play services Places (no registry here serves it): an autocomplete filter;
 * it filters nothing.
 */
package com.google.android.gms.location.places;

public class AutocompleteFilter {
}
