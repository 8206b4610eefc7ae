/*
 * A plain pair of label and value text, both public and mutable.
 */
package com.wellaren.model;

public final class LabelValue {
    public String label;
    public String value;
}
