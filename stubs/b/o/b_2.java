/*
 * Stand-in for App's base class: an Application from a library that cannot be named here. It adds
 * nothing to android.app.Application.
 */
package b.o;

import android.app.Application;

public class b_2 extends Application {
}
