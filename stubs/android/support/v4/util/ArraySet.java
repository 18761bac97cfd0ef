/*
 * Stand-in for the support library's android.support.v4.util.ArraySet, which support-v4 r7 lacks and
 * no registry here serves. A set kept in insertion order, handing on to the JDK's LinkedHashSet.
 */
package android.support.v4.util;

import java.util.LinkedHashSet;

/**
 * Iterates in insertion order; the library's ArraySet iterates in hash order.
 */
public class ArraySet<E> extends LinkedHashSet<E> {
}
