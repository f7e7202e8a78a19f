/*
 * Stand-in for the Tencent XG push SDK (com.tencent.android.tpush), which no registry serves and
 * whose push service cannot be had here. A pass-through message; the stand-in sends none.
 */
package com.tencent.android.tpush;

public class XGPushTextMessage {
}
