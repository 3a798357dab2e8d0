/*
 * Stand-in for kSOAP2 (org.ksoap2), which no package registry serves: only the members the app
 * calls, written from its callers. See the README.
 */
package org.ksoap2;

public class SoapEnvelope {
    public static final int VER12 = 120;

    public static final String ENV_VER12 = "http://www.w3.org/2003/05/soap-envelope";

    /** The element inside the answer's Body. */
    public Object bodyIn;
    /** The request element written into the Body. */
    public Object bodyOut;
    public final int version;

    public SoapEnvelope(int version) {
        this.version = version;
    }
}
