/*
 * Stand-in for the Tencent XG push SDK (com.tencent.android.tpush), which no registry serves and
 * whose push service cannot be had here. A shown notification; the stand-in shows none.
 */
package com.tencent.android.tpush;

public class XGPushShowedResult {
}
