/*
 * An Activity subclass that adds no behavior of its own.
 */
package com.zenmevik.drivestrike;

import android.app.Activity;

public class DriveStrikeDeviceAdmin extends Activity {
}
