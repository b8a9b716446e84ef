/*
 * Two constants in a fixed order: LEFT has ordinal 0 and RIGHT has ordinal 1.
 */
package com.taldaro.viewer.binding;

/**
 * The edge a book is bound on: LEFT for books read left to right, RIGHT for books whose first page
 * sits on the right (firstPagePosition "right" in the book XML).
 */
public enum BindingTarget {
    LEFT,
    RIGHT
}
