// Stands in for the mbox online-service SDK (com.tencent.mbox.g); there is no such server here, so it can't be reached.
package com.tencent.mbox;

import com.tencent.mbox.cp.b;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class g {
    private ServiceListener listener;

    public g(MIDlet midlet, Display display, Canvas canvas, ServiceListener listener, int width, int height, int leftSoftKey, int rightSoftKey, int id1, int id2, String extra) {
        this.listener = listener;
    }

    // The SDK's own screen for an event; it can't be reached, so no screen comes up.
    public void a(int type, int event) {
    }

    // Score upload: reports event 3 with code -1, the service can't be reached.
    public void a(int score, String name, int arg2, int arg3, String arg4, String arg5, String arg6) {
        listener.onServiceResult(3, new b(-1));
    }

    // True while the SDK's own screen is up; it never is.
    public static boolean a() {
        return false;
    }
}
