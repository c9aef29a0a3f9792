/*
 * Exposes VerifyActivity under this package as a subclass that adds no behavior of its own.
 */
package com.cyvilix.xbiomobile;

import app.capture.VerifyActivity;

public class XBIOVerify extends VerifyActivity {
}
