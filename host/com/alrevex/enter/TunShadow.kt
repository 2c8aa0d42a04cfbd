package com.alrevex.enter

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Android's part of establishing a VPN: the device's TUN fd, here one end of a pipe. */
@Implements(VpnService.Builder::class)
class TunShadow {
    @Implementation
    fun establish(): ParcelFileDescriptor = ParcelFileDescriptor.createPipe()[0]
}
