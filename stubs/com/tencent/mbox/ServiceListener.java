// Stands in for the mbox online-service SDK's listener, whose real name is unknown; GameCanvas implements it.
package com.tencent.mbox;

import com.tencent.mbox.cp.b;

public interface ServiceListener {

    void onServiceResult(int event, b result);
}
