// Stand-in for lollipin's PinActivity (com.github.omadahealth:lollipin, not served by any
// registry). Here it is only a marker base class: LockHandler skips activities of this type.
package com.github.omadahealth.lollipin.lib;

import android.app.Activity;

public class PinActivity extends Activity {
}
