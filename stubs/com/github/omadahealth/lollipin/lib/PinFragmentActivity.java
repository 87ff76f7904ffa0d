// Stand-in for lollipin's PinFragmentActivity (com.github.omadahealth:lollipin, not served by any
// registry). Here it is only a marker base class: LockHandler skips activities of this type.
package com.github.omadahealth.lollipin.lib;

import android.support.v4.app.FragmentActivity;

public class PinFragmentActivity extends FragmentActivity {
}
