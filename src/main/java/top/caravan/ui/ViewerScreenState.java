/*
 * Computes an immutable snapshot of the viewer screen from a PairState and the local device ID.
 * The snapshot holds whether viewing is active, the file being viewed, this device's position
 * among the devices that are ready, the paging settings and whether controls are visible.
 * pageIndex turns these into the page this device should show, using ViewerNavigation.
 */
package top.caravan.ui;

import java.util.ArrayList;
import java.util.List;

import top.caravan.core.Protocol;
import top.caravan.ui.viewer.ViewerNavigation;

final class ViewerScreenState {
    /**
     * True only when the viewer is active and a non-empty file name is requested.
     */
    final boolean active;
    final String requestedFileName;
    final int currentIndex;
    /**
     * Number of devices whose requested file is READY, counted only while the viewer is active.
     */
    final int activeDeviceCount;
    final Protocol.PagingMode pagingMode;
    final int anchorPage;
    final boolean controlsVisible;

    private ViewerScreenState(
            boolean active,
            String requestedFileName,
            int currentIndex,
            int activeDeviceCount,
            Protocol.PagingMode pagingMode,
            int anchorPage,
            boolean controlsVisible
    ) {
        this.active = active;
        this.requestedFileName = requestedFileName;
        this.currentIndex = currentIndex;
        this.activeDeviceCount = activeDeviceCount;
        this.pagingMode = pagingMode;
        this.anchorPage = anchorPage;
        this.controlsVisible = controlsVisible;
    }

    /**
     * A null pairState gives an inactive state with no file name, zero devices, BLOCK paging,
     * anchor page 0 and visible controls. An active viewer with an empty file name is still
     * inactive, but its ready devices are counted.
     */
    static ViewerScreenState from(Protocol.PairState pairState, String localDeviceId) {
        boolean active = pairState != null && pairState.viewer().active()
                && pairState.requestedFileName() != null
                && !pairState.requestedFileName().isEmpty();
        List<Protocol.DeviceState> activeDevices = getActiveViewingDevices(pairState);
        int currentIndex = ViewerNavigation.findCurrentDeviceIndex(activeDevices, localDeviceId);
        Protocol.PagingMode pagingMode = pairState == null
                ? Protocol.PagingMode.BLOCK
                : pairState.viewer().pagingMode();
        int anchorPage = pairState == null ? 0 : pairState.viewer().anchorPage();
        boolean controlsVisible = pairState == null || pairState.viewer().controlsVisible();
        return new ViewerScreenState(
                active,
                pairState == null ? null : pairState.requestedFileName(),
                currentIndex,
                activeDevices.size(),
                pagingMode,
                anchorPage,
                controlsVisible
        );
    }

    int pageIndex() {
        // The result depends only on the paging mode, the anchor page and this device's index
        // among the ready devices.
        return ViewerNavigation.getPageIndex(pagingMode, anchorPage, currentIndex);
    }

    /**
     * Keeps the order of pairState.devices(), since the local device's index in this list
     * determines which page it shows.
     */
    private static List<Protocol.DeviceState> getActiveViewingDevices(Protocol.PairState pairState) {
        List<Protocol.DeviceState> activeDevices = new ArrayList<>();
        if (pairState == null || !pairState.viewer().active()) {
            return activeDevices;
        }
        for (Protocol.DeviceState device : pairState.devices()) {
            if (device.requestedFileState() == Protocol.RequestedFileState.READY) {
                activeDevices.add(device);
            }
        }
        return activeDevices;
    }
}
