/*
 * Derives a manager screen snapshot from a Protocol.PairState through the from factory. The
 * snapshot holds an ordered action list, whose first entry the action block highlights. It also
 * holds one card state per device, numbered from 1, and a flag saying whether the viewer should
 * open. Everything depends on whether a file request is active and on the requested-file state of
 * the device whose id matches targetDeviceId.
 */
package top.caravan.ui.manager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import top.caravan.R;
import top.caravan.core.Protocol;

final class ManagerDevicesState {

    final List<DeviceCardState> devices;
    final List<Action> actions;
    final boolean shouldOpenViewer;

    private ManagerDevicesState(List<DeviceCardState> devices, List<Action> actions, boolean shouldOpenViewer) {
        this.devices = devices;
        this.actions = actions;
        this.shouldOpenViewer = shouldOpenViewer;
    }

    static ManagerDevicesState from(Protocol.PairState state, String targetDeviceId, boolean requestedFileOpenable, boolean hideSelectLibraryAction) {
        List<Protocol.DeviceState> deviceStates = state == null ? Collections.emptyList() : state.devices();
        // A request counts as active only when the requested file name is non-null and non-empty.
        // A null state means no devices and no request.
        boolean requestActive = state != null && state.requestedFileName() != null && !state.requestedFileName().isEmpty();
        Protocol.DeviceState targetDevice = null;
        // The first device whose id equals targetDeviceId becomes the target; a null
        // targetDeviceId matches none.
        for (Protocol.DeviceState deviceState : deviceStates) {
            if (deviceState.id().equals(targetDeviceId)) {
                targetDevice = deviceState;
                break;
            }
        }
        boolean targetFileReady = targetDevice != null && targetDevice.requestedFileState() == Protocol.RequestedFileState.READY;
        List<Action> actions = new ArrayList<>();
        // 文件已就绪时优先进入查看，并补一个“打开其他文件”入口。
        if (requestActive && targetFileReady) {
            actions.add(Action.START_VIEWING);
            actions.add(Action.OPEN_ANOTHER_FILE);
        // 已选文件但未就绪时只保留定位、选择库和打开其他文件。
        } else if (requestActive) {
            actions.add(Action.LOCATE_FILE);
            actions.add(Action.SELECT_LIBRARY);
            actions.add(Action.OPEN_ANOTHER_FILE);
        } else {
            // With no request, OPEN_FILE is first, so it is the highlighted tile.
            actions.add(Action.OPEN_FILE);
            if (!hideSelectLibraryAction) {
                actions.add(Action.SELECT_LIBRARY);
            }
        }

        List<DeviceCardState> deviceCards = new ArrayList<>();
        for (int index = 0; index < deviceStates.size(); index++) {
            Protocol.DeviceState deviceState = deviceStates.get(index);
            boolean currentDevice = deviceState.id().equals(targetDeviceId);
            // Ready and missing flags are only set while a request is active; otherwise both are
            // false.
            boolean readyToOpen = requestActive && deviceState.requestedFileState() == Protocol.RequestedFileState.READY;
            boolean fileMissing = requestActive && deviceState.requestedFileState() == Protocol.RequestedFileState.MISSING;
            int statusTextResId = getStatusTextRes(requestActive, deviceState);
            // Cards are numbered by list position plus one, so the third device becomes card 3.
            deviceCards.add(new DeviceCardState(deviceState, index + 1, currentDevice, readyToOpen, fileMissing, statusTextResId));
        }
        // Unlike the action list, this flag does not check requestActive; it needs an active
        // viewer and a READY target device.
        boolean shouldOpenViewer = state != null
                && state.viewer().active()
                && targetDevice != null
                && targetDevice.requestedFileState() == Protocol.RequestedFileState.READY;
        return new ManagerDevicesState(deviceCards, actions, shouldOpenViewer);
    }

    public enum Action {
        OPEN_FILE,
        LOCATE_FILE,
        SELECT_LIBRARY,
        START_VIEWING,
        OPEN_ANOTHER_FILE
    }

    /**
     * Any requested-file state other than READY or MISSING, and any inactive request, reads as
     * waiting for a file.
     */
    private static int getStatusTextRes(boolean requestActive, Protocol.DeviceState deviceState) {
        if (!requestActive) {
            return R.string.device_status_waiting_file;
        }
        if (deviceState.requestedFileState() == Protocol.RequestedFileState.READY) {
            return R.string.device_status_ready;
        }
        if (deviceState.requestedFileState() == Protocol.RequestedFileState.MISSING) {
            return R.string.device_status_no_file;
        }
        return R.string.device_status_waiting_file;
    }

    /**
     * One device's card: its protocol state, display number, whether it is the target, the ready
     * and missing-file flags, and its status string resource.
     */
    record DeviceCardState(Protocol.DeviceState device, int number, boolean currentDevice, boolean ready, boolean noFile,
                           int statusTextRes) {
    }

}
