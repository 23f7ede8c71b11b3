package elnonix;

import ge.devtool.app.model.DevicePlatform;

/** A device of the device list: its serial or UDID, platform, whether it is an emulator or simulator, and its agent's address. */
public record DeviceTarget(String id, DevicePlatform platform, boolean simulator, String address) {
}
