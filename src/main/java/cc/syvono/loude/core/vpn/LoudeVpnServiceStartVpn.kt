/*
 * Runs the Xray core with the given config, logging its running state before and after; any
 * throwable is logged and not rethrown.
 */
package cc.syvono.loude.core.vpn

import android.util.Log
import libv2ray.CoreController

internal fun startXrayLoop(coreController: CoreController, xrayConfig: String) {
    try {
        Log.i("LoudeVPN", ">>> libv2ray.startLoop() starting, isRunning=${coreController.isRunning}")
        coreController.startLoop(xrayConfig, 0)
        Log.i("LoudeVPN", ">>> libv2ray.startLoop() returned, isRunning=${coreController.isRunning}")
    } catch (e: Throwable) {
        Log.e("LoudeVPN", ">>> Xray core CRASHED!", e)
    }
}
