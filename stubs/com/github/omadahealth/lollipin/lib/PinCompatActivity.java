// Stand-in for lollipin's PinCompatActivity (com.github.omadahealth:lollipin, not served by any
// registry). Here it is only a marker base class: LockHandler skips activities of this type.
package com.github.omadahealth.lollipin.lib;

import android.support.v7.app.AppCompatActivity;

public class PinCompatActivity extends AppCompatActivity {
}
