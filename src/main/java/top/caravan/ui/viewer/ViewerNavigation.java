/*
 * Side-effect-free helpers that map the protocol's paging modes to a device's list index, a real
 * page index, the last reachable anchor and the step between anchors.
 */
package top.caravan.ui.viewer;

import java.util.List;
import java.util.stream.IntStream;

import top.caravan.core.Protocol;

/** 纯函数：页码导航相关的无副作用计算。 */
public class ViewerNavigation {

    public static int findCurrentDeviceIndex(List<Protocol.DeviceState> devices, String currentDeviceId) {
        // Returns the first index whose device id equals currentDeviceId, or -1 for an empty list
        // or no match.
        return IntStream.range(0, devices.size())
                .filter(index -> devices.get(index).id().equals(currentDeviceId))
                .findFirst()
                .orElse(-1);
    }

    /** 由锚点页 + 设备阅读偏移计算真实页码。DUPLICATE 共享锚点；BLOCK/SHIFT 各设备独立阅读。 */
    public static int getPageIndex(Protocol.PagingMode pagingMode, int anchorPageIndex, int devicePageOffset) {
        // Anchor 4 with offset 2 gives page 4 in DUPLICATE and page 6 in BLOCK or SHIFT.
        return anchorPageIndex + (pagingMode == Protocol.PagingMode.DUPLICATE ? 0 : devicePageOffset);
    }

    /** 当前分组下可达到的最大锚点。BLOCK 锚点落在整数块边界，DUPLICATE 可到最后一页，SHIFT 守住铺满最后一屏。 */
    public static int getLastAnchor(Protocol.PagingMode pagingMode, int pagesPerScreen, int pageCount) {
        // An empty document or a non-positive screen count yields anchor 0.
        if (pagesPerScreen <= 0 || pageCount <= 0) {
            return 0;
        }
        if (pagingMode == Protocol.PagingMode.DUPLICATE) {
            return Math.max(0, pageCount - 1);
        }
        if (pagingMode == Protocol.PagingMode.SHIFT) {
            return Math.max(0, pageCount - pagesPerScreen);
        }
        // BLOCK returns the start of the last block: 10 pages at 4 per screen gives (9 / 4) * 4 =
        // 8, where SHIFT would give 10 - 4 = 6.
        return ((pageCount - 1) / pagesPerScreen) * pagesPerScreen;
    }

    public static int getStep(Protocol.PagingMode pagingMode, int pagesPerScreen) {
        // BLOCK moves a whole screen per step; every other mode, or a non-positive screen count,
        // moves one page.
        return pagesPerScreen > 0 && pagingMode == Protocol.PagingMode.BLOCK ? pagesPerScreen : 1;
    }
}
