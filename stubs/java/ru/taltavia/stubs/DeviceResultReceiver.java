/*
 * DeviceResultReceiver: puts back the device's ResultReceiver. Robolectric's own shadow delivers
 * every result on the sending thread; on a device a receiver made with a Handler gets its results
 * on that Handler's thread. This empty shadow lets the real class run.
 */
package ru.taltavia.stubs;

import android.os.ResultReceiver;

import org.robolectric.annotation.Implements;

@Implements(ResultReceiver.class)
public class DeviceResultReceiver {
}
