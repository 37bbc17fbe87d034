// Stand-in for an internal class of the Baidu push SDK, com.baidu.android.pushservice.c_2, which the
// login screens call as c_2.a(context) before reading back the stored push ids. The stand-in binds
// through PushManager.startWork alone, so this call has nothing to do.
package com.baidu.android.pushservice;

import android.content.Context;

public class c_2 {

    public static void a(Context context) {
    }
}
