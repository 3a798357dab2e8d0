/*
 * Stand-in for kSOAP2's SoapPrimitive: an element that holds text. See the README.
 */
package org.ksoap2.serialization;

public class SoapPrimitive {
    private final String value;

    public SoapPrimitive(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
