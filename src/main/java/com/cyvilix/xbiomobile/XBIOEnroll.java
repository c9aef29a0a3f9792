/*
 * Exposes the inherited enrollment activity under this app's package, unchanged.
 */
package com.cyvilix.xbiomobile;

import app.capture.EnrollActivity;

public class XBIOEnroll extends EnrollActivity {
}
