/*
 * Pure state transitions for devices sharing one viewer. Each public method takes the current
 * PairState, the acting device id and a timestamp, and returns a PairState. Except for joinPair, a
 * call from an id not in the device list returns the input unchanged. Every other path goes
 * through updatedState, which also returns the very same instance when devices, requested file and
 * viewer are all equal, so updatedAt moves only on a real change. The viewer starts automatically
 * once every device is READY and has reported annotation info.
 */
package top.caravan.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.IntStream;

public abstract class ProtocolLogic {

    /**
     * Starting state: no devices, no requested file, updatedAt 0, and an inactive BLOCK viewer at
     * page 0 with controls shown.
     */
    public static Protocol.PairState emptyPairState() {
        return new Protocol.PairState(
                Protocol.CURRENT_VERSION,
                0L,
                Collections.emptyList(),
                null,
                new Protocol.ViewerState(false, Protocol.PagingMode.BLOCK, 0, true)
        );
    }

    /**
     * A new id is appended as UNKNOWN with no annotation info. A known id is only renamed in
     * place, keeping its file state, annotation info and list position. The viewer is never
     * touched, even when it is active.
     */
    public static Protocol.PairState joinPair(Protocol.PairState state, String deviceId, String deviceName, long updatedAt) {
        List<Protocol.DeviceState> devices = new ArrayList<>(state.devices());
        int existingIndex = indexOfDevice(devices, deviceId);
        if (existingIndex < 0) {
            devices.add(new Protocol.DeviceState(deviceId, deviceName, Protocol.RequestedFileState.UNKNOWN, null));
        } else {
            Protocol.DeviceState existing = devices.get(existingIndex);
            devices.set(existingIndex, new Protocol.DeviceState(
                    deviceId,
                    deviceName,
                    existing.requestedFileState(),
                    existing.annotationInfo()
            ));
        }
        return updatedState(state, devices, state.requestedFileName(), state.viewer(), updatedAt);
    }

    /**
     * When the last device leaves, the file request is dropped and the viewer reset. Otherwise the
     * viewer survives only if a file is requested and some remaining device is READY. For example,
     * with A READY, B UNKNOWN and the viewer active, A leaving resets the viewer.
     */
    public static Protocol.PairState leavePair(Protocol.PairState state, String deviceId, long updatedAt) {
        List<Protocol.DeviceState> devices = new ArrayList<>(state.devices());
        int index = indexOfDevice(devices, deviceId);
        if (index < 0) {
            return state;
        }
        devices.remove(index);
        if (devices.isEmpty()) {
            return updatedState(state, devices, null, resetViewer(state.viewer()), updatedAt);
        }
        return updatedState(state, devices, state.requestedFileName(),
                normalizeViewer(state.requestedFileName(), devices, state.viewer()), updatedAt);
    }

    /**
     * The requester becomes READY with its local annotation info. Every other device becomes
     * UNKNOWN with its annotation info cleared, so each must report again.
     */
    public static Protocol.PairState requestOpenFile(Protocol.PairState state, String deviceId, String fileName,
                                                     Protocol.AnnotationInfo localAnnotationInfo, long updatedAt) {
        if (indexOfDevice(state.devices(), deviceId) < 0) {
            return state;
        }

        List<Protocol.DeviceState> devices = new ArrayList<>(state.devices().size());
        for (Protocol.DeviceState device : state.devices()) {
            Protocol.RequestedFileState nextState = device.id().equals(deviceId)
                    ? Protocol.RequestedFileState.READY
                    : Protocol.RequestedFileState.UNKNOWN;
            devices.add(new Protocol.DeviceState(
                    device.id(),
                    device.name(),
                    nextState,
                    device.id().equals(deviceId) ? normalizeAnnotationInfo(nextState, localAnnotationInfo) : null
            ));
        }

        // Resetting first means the anchor page returns to 0 even when the same file is requested
        // again. The viewer can start here only when the requester is the sole device and supplied
        // non-null annotation info.
        Protocol.ViewerState viewer = resetViewer(state.viewer());
        boolean viewerStarted = areAllDevicesReady(devices) && areAllReadyDevicesReported(devices);
        if (viewerStarted) {
            viewer = startViewer(viewer);
        }
        return updatedState(state, devices, fileName, viewer, updatedAt);
    }

    /**
     * Replaces one device's state and keeps its annotation info only when the state is READY.
     */
    public static Protocol.PairState reportRequestedFileState(Protocol.PairState state, String deviceId,
                                                              Protocol.RequestedFileState requestedFileState,
                                                              Protocol.AnnotationInfo annotationInfo, long updatedAt) {
        List<Protocol.DeviceState> devices = new ArrayList<>(state.devices());
        int index = indexOfDevice(devices, deviceId);
        if (index < 0) {
            return state;
        }

        Protocol.DeviceState device = devices.get(index);
        devices.set(index, new Protocol.DeviceState(
                deviceId,
                device.name(),
                requestedFileState,
                normalizeAnnotationInfo(requestedFileState, annotationInfo)
        ));

        // Example: A is READY with info and B reports READY with info, so both devices are ready
        // and reported and the viewer starts at page 0. If B reports MISSING instead, the viewer
        // is not started, but it is also not reset while A stays READY.
        Protocol.ViewerState viewer = normalizeViewer(state.requestedFileName(), devices, state.viewer());
        // The !active guard stops a repeated report from restarting an open viewer, which would
        // throw away its anchor page.
        if (!viewer.active() && state.requestedFileName() != null && areAllDevicesReady(devices) && areAllReadyDevicesReported(devices)) {
            viewer = startViewer(viewer);
        }
        return updatedState(state, devices, state.requestedFileName(), viewer, updatedAt);
    }

    /**
     * Manual start that skips the all-devices-ready check but requires the acting device itself to
     * be READY. Starting an already active viewer still sends it back to page 0 with controls
     * shown.
     */
    public static Protocol.PairState startViewing(Protocol.PairState state, String deviceId, long updatedAt) {
        int index = indexOfDevice(state.devices(), deviceId);
        if (index < 0 || state.devices().get(index).requestedFileState() != Protocol.RequestedFileState.READY) {
            return state;
        }
        return updatedState(state, state.devices(), state.requestedFileName(), startViewer(state.viewer()), updatedAt);
    }

    public static Protocol.PairState closeViewing(Protocol.PairState state, String deviceId, long updatedAt) {
        if (indexOfDevice(state.devices(), deviceId) < 0) {
            return state;
        }
        // An inactive viewer is left exactly as it is, so closing it twice returns the same state
        // instance.
        Protocol.ViewerState viewer = state.viewer().active() ? resetViewer(state.viewer()) : state.viewer();
        return updatedState(state, state.devices(), state.requestedFileName(), viewer, updatedAt);
    }

    /**
     * Always exchanges list positions 0 and 1, whichever member asks; with three or more devices
     * the rest keep their places.
     */
    public static Protocol.PairState swapDevices(Protocol.PairState state, String deviceId, long updatedAt) {
        if (indexOfDevice(state.devices(), deviceId) < 0 || state.devices().size() < 2) {
            return state;
        }
        List<Protocol.DeviceState> devices = new ArrayList<>(state.devices());
        Protocol.DeviceState first = devices.get(0);
        devices.set(0, devices.get(1));
        devices.set(1, first);
        return updatedState(state, devices, state.requestedFileName(), state.viewer(), updatedAt);
    }

    /**
     * Copies the other viewer fields unchanged and works whether or not the viewer is active;
     * setting the current mode again returns the same instance.
     */
    public static Protocol.PairState setPagingMode(Protocol.PairState state, String deviceId, Protocol.PagingMode mode, long updatedAt) {
        if (indexOfDevice(state.devices(), deviceId) < 0) {
            return state;
        }
        Protocol.ViewerState viewer = new Protocol.ViewerState(
                state.viewer().active(),
                mode,
                state.viewer().anchorPage(),
                state.viewer().controlsVisible()
        );
        return updatedState(state, state.devices(), state.requestedFileName(), viewer, updatedAt);
    }

    public static Protocol.PairState setViewerControlsVisible(Protocol.PairState state, String deviceId,
                                                              boolean controlsVisible, long updatedAt) {
        if (indexOfDevice(state.devices(), deviceId) < 0) {
            return state;
        }
        Protocol.ViewerState viewer = new Protocol.ViewerState(
                state.viewer().active(),
                state.viewer().pagingMode(),
                state.viewer().anchorPage(),
                controlsVisible
        );
        return updatedState(state, state.devices(), state.requestedFileName(), viewer, updatedAt);
    }

    /**
     * The page is stored as given; only a reset or a start moves it back to 0.
     */
    public static Protocol.PairState setAnchorPage(Protocol.PairState state, String deviceId, int anchorPage, long updatedAt) {
        if (indexOfDevice(state.devices(), deviceId) < 0) {
            return state;
        }
        Protocol.ViewerState viewer = new Protocol.ViewerState(
                state.viewer().active(),
                state.viewer().pagingMode(),
                anchorPage,
                state.viewer().controlsVisible()
        );
        return updatedState(state, state.devices(), state.requestedFileName(), viewer, updatedAt);
    }

    /**
     * Returns the input itself when nothing observable changed, so its updatedAt is kept. List
     * equals compares element by element, so the ArrayList passed in matches the stored copy.
     * protocolVersion is always carried over from the input.
     */
    private static Protocol.PairState updatedState(Protocol.PairState state, List<Protocol.DeviceState> devices,
                                                   String requestedFileName, Protocol.ViewerState viewer, long updatedAt) {
        if (state.devices().equals(devices)
                && Objects.equals(state.requestedFileName(), requestedFileName)
                && state.viewer().equals(viewer)) {
            return state;
        }
        return new Protocol.PairState(state.protocolVersion(), updatedAt, devices, requestedFileName, viewer);
    }

    /**
     * Keeps the viewer only while a file is requested and at least one device is READY; otherwise
     * it returns a reset viewer.
     */
    private static Protocol.ViewerState normalizeViewer(String requestedFileName, List<Protocol.DeviceState> devices,
                                                        Protocol.ViewerState viewer) {
        if (requestedFileName == null || !hasReadyDevice(devices)) {
            return resetViewer(viewer);
        }
        return viewer;
    }

    /**
     * Keeps pagingMode but turns the viewer off, sets the anchor page to 0 and shows controls.
     */
    private static Protocol.ViewerState resetViewer(Protocol.ViewerState viewer) {
        return new Protocol.ViewerState(false, viewer.pagingMode(), 0, true);
    }

    private static Protocol.ViewerState startViewer(Protocol.ViewerState viewer) {
        return new Protocol.ViewerState(true, viewer.pagingMode(), 0, true);
    }

    /**
     * An empty list must be false, because allMatch on an empty stream is true and would start a
     * viewer with no devices.
     */
    private static boolean areAllDevicesReady(List<Protocol.DeviceState> devices) {
        if (devices.isEmpty()) {
            return false;
        }
        return devices.stream().allMatch(device -> device.requestedFileState() == Protocol.RequestedFileState.READY);
    }

    /**
     * True when no device is READY, which is why callers always pair it with areAllDevicesReady.
     */
    private static boolean areAllReadyDevicesReported(List<Protocol.DeviceState> devices) {
        return devices.stream()
                .filter(device -> device.requestedFileState() == Protocol.RequestedFileState.READY)
                .allMatch(device -> device.annotationInfo() != null);
    }

    private static boolean hasReadyDevice(List<Protocol.DeviceState> devices) {
        return devices.stream().anyMatch(device -> device.requestedFileState() == Protocol.RequestedFileState.READY);
    }

    /**
     * Returns the first matching position or -1. A null deviceId matches no device, because
     * equals(null) is false.
     */
    private static int indexOfDevice(List<Protocol.DeviceState> devices, String deviceId) {
        return IntStream.range(0, devices.size())
                .filter(index -> devices.get(index).id().equals(deviceId))
                .findFirst()
                .orElse(-1);
    }

    private static Protocol.AnnotationInfo normalizeAnnotationInfo(Protocol.RequestedFileState requestedFileState,
                                                                    Protocol.AnnotationInfo annotationInfo) {
        // Example: a MISSING report that comes with annotation info is stored with null, so only
        // READY devices ever hold info.
        return requestedFileState == Protocol.RequestedFileState.READY ? annotationInfo : null;
    }
}
