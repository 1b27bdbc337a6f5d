// Stands in for the mbox online-service SDK's result (com.tencent.mbox.cp.b): 0 ok, -1 failed.
package com.tencent.mbox.cp;

public class b {
    private int code;

    public b(int code) {
        this.code = code;
    }

    public int a() {
        return code;
    }
}
