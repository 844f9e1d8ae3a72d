/*
 * Mutable box for one public String field, initialised to an empty string.
 */
package com.quaridor.ccmd.data.tools;

public class ValueHolder {
    public String value="";
}
