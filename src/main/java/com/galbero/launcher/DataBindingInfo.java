/*
 * Empty holder class: no fields, only a public no-argument constructor.
 */
package com.galbero.launcher;

public class DataBindingInfo {

    public DataBindingInfo() {
    }
}
