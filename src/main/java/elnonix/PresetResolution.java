package elnonix;

import java.util.List;

/** What planning a preset gave: its devices, or why the device list can't satisfy it. */
public sealed interface PresetResolution {
    record PresetFailure(String message) implements PresetResolution {
    }

    record PresetResolved(List<String> notes, List<DeviceTarget> devices, int retries, boolean failFast) implements PresetResolution {
    }
}
