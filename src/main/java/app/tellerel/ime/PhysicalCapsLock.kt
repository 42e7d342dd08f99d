package app.tellerel.ime

internal class PhysicalCapsLock {
    private class Device {
        var locked = false
        var overridden = false
        var pressed = false
        var initialState = false
    }

    private val devices = LinkedHashMap<Int, Device>()

    private fun device(deviceId: Int): Device {
        devices[deviceId]?.let { return it }
        val next = Device()
        // Keeps at most 16 devices and evicts the earliest added.
        if (devices.size >= 16) devices.remove(devices.keys.first())
        devices[deviceId] = next
        return next
    }

    /**
     * Adopts the host-reported lock state, unless our own toggle is still
     * pending and the host has not yet confirmed it.
     */
    fun observe(device: Int, reported: Boolean): Boolean {
        val d = device(device)
        // While our own toggle is pending, reports that disagree with it are ignored. The first
        // report that agrees clears the pending flag.
        if (!d.overridden || reported == d.locked) {
            d.locked = reported
            d.overridden = false
        }
        return d.locked
    }

    fun press(device: Int, reported: Boolean, repeat: Boolean): Boolean {
        val d = device(device)
        // While a press is held, repeats are absorbed. A repeat without a tracked press returns
        // false.
        if (d.pressed) return true
        if (repeat) return false
        d.initialState = observe(device, reported)
        d.pressed = true
        return true
    }

    /** Returns false when no press was tracked; a cancelled release does not toggle. */
    fun release(
        device: Int,
        reported: Boolean,
        canceled: Boolean,
    ): Boolean {
        val d = device(device)
        if (!d.pressed) { observe(device, reported); return false }
        d.pressed = false
        if (!canceled) {
            // The toggle is relative to the state at press time, so observe calls during the hold
            // cannot double-toggle.
            d.locked = !d.initialState
            d.overridden = reported != d.locked
        }
        return true
    }

    /**
     * Lock states are kept. A release that arrives later returns false and does not toggle.
     */
    fun resetPressed() { for (d in devices.values) d.pressed = false }

    fun clear() { devices.clear() }
}
