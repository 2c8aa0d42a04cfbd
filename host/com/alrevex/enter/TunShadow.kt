package com.alrevex.enter

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Android's part of establishing a VPN: the device's TUN fd, here the read end of a closed pipe. */
@Implements(VpnService.Builder::class)
class TunShadow {
    @Implementation
    fun establish(): ParcelFileDescriptor = ParcelFileDescriptor.createPipe().let { it[1].close(); it[0] }
}
