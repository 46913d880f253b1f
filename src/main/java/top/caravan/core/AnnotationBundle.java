/*
 * Bundles annotation info with PNG bytes for each page; the page list is copied unmodifiable.
 */
package top.caravan.core;

import java.util.List;

public record AnnotationBundle(Protocol.AnnotationInfo annotationInfo,
                               List<PageData> pages) {

    public AnnotationBundle {
        pages = List.copyOf(pages);
    }

    public record PageData(int pageIndex, byte[] pngBytes) {

    }
}
