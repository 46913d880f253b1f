/*
 * Defines the data shared between paired devices: an immutable QR pairing payload with a small
 * JSON writer and a regex-based reader, plus the immutable value types that make up a pair's
 * state. A PairState holds an ordered list of DeviceState entries and one ViewerState for the
 * shared viewer. Each DeviceState carries a RequestedFileState and, optionally, an AnnotationInfo.
 * Every value type compares all of its fields in equals and hashCode, which lets ProtocolLogic
 * spot a change that produced nothing new. CURRENT_VERSION is written into new states, and
 * QrPairingPayload.isCompatible checks against it.
 */
package top.caravan.core;

import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public interface Protocol {

    /**
     * Viewer resets and starts keep this value as it is; in ProtocolLogic only setPagingMode
     * changes it.
     */
    enum PagingMode {
        BLOCK,
        SHIFT,
        DUPLICATE
    }

    /**
     * A device starts as UNKNOWN when it joins, and every device other than the requester goes
     * back to UNKNOWN when a file is requested. Only a READY device keeps annotation info.
     */
    enum RequestedFileState {
        UNKNOWN,
        READY,
        MISSING
    }

    /**
     * parse accepts any non-negative version, so a mismatch with this value is caught only by
     * isCompatible.
     */
    int CURRENT_VERSION = 2;

    /**
     * Discriminator written first by toJson; parse returns null unless the "type" field equals it
     * exactly.
     */
    String QR_PAIRING_TYPE = "caravan-qr-pairing";

    /**
     * Device identity exchanged through a QR code. toJson produces the text and parse reads it
     * back, returning null rather than throwing on bad input.
     */
    final class QrPairingPayload {
        private final String deviceId;
        private final String deviceName;
        private final int protocolVersion;

        public QrPairingPayload(String deviceId, String deviceName, int protocolVersion) {
            this.deviceId = deviceId;
            this.deviceName = deviceName;
            this.protocolVersion = protocolVersion;
        }

        public String deviceId() {
            return deviceId;
        }

        public String deviceName() {
            return deviceName;
        }

        public int protocolVersion() {
            return protocolVersion;
        }

        /**
         * Writes the fields in a fixed order with protocolVersion as a bare number. For example,
         * deviceId a"b is written as "deviceId":"a\"b".
         */
        public String toJson() {
            return "{" +
                    "\"type\":\"" + escapeJson(QR_PAIRING_TYPE) + "\"," +
                    "\"deviceId\":\"" + escapeJson(deviceId) + "\"," +
                    "\"deviceName\":\"" + escapeJson(deviceName) + "\"," +
                    "\"protocolVersion\":" + protocolVersion +
                    "}";
        }

        /**
         * Needs an exact match, so both older and newer versions count as incompatible.
         */
        public boolean isCompatible() {
            return protocolVersion == CURRENT_VERSION;
        }

        /**
         * Each field is found by a regex search anywhere in the text, so field order and extra
         * fields don't matter. Null is returned for null or empty text, a wrong or missing type, a
         * missing or empty id or name, or an unusable version.
         */
        public static QrPairingPayload parse(String rawPayload) {
            if (rawPayload == null || rawPayload.isEmpty()) {
                return null;
            }

            String type = readJsonString(rawPayload, "type");
            if (!QR_PAIRING_TYPE.equals(type)) {
                return null;
            }

            String deviceId = readJsonString(rawPayload, "deviceId");
            String deviceName = readJsonString(rawPayload, "deviceName");
            int protocolVersion = readJsonInt(rawPayload, "protocolVersion");
            // readJsonInt reports a missing or out-of-range version as -1, and this check rejects
            // it. The same check also rejects an explicit negative value such as -5.
            if (deviceId == null || deviceId.isEmpty() || deviceName == null || deviceName.isEmpty() || protocolVersion < 0) {
                return null;
            }

            return new QrPairingPayload(deviceId, deviceName, protocolVersion);
        }

        /**
         * Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
         * are not doubled again. For example, say "hi" becomes say \"hi\". Characters other than
         * backslash and quote are written as they are.
         */
        private static String escapeJson(String value) {
            return value.replace("\\", "\\\\").replace("\"", "\\\"");
        }

        // Matches "key": "value", allowing backslash-escaped characters inside the value. A bare
        // backslash only starts an escape, so the two alternatives never match the same text.
        private static String readJsonString(String json, String key) {
            Pattern pattern = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\"");
            Matcher matcher = pattern.matcher(json);
            if (!matcher.find()) {
                return null;
            }
            String raw = matcher.group(1);
            // Undoes escapeJson by turning \" into " and then \\ into \. Any other escape, such as
            // \n, stays as its two characters.
            return raw.replace("\\\"", "\"").replace("\\\\", "\\");
        }

        /**
         * Matches an optionally negative run of digits right after the colon, so a quoted number
         * does not match. An absent key and a value outside the int range (NumberFormatException)
         * both return -1, the sentinel parse rejects.
         */
        private static int readJsonInt(String json, String key) {
            Pattern pattern = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*(-?\\d+)");
            Matcher matcher = pattern.matcher(json);
            if (!matcher.find()) {
                return -1;
            }
            try {
                return Integer.parseInt(matcher.group(1));
            } catch (NumberFormatException ignored) {
                return -1;
            }
        }

        /**
         * Compares all three fields, using Objects.equals so that null names compare equal;
         * hashCode uses the same fields.
         */
        @Override
        public boolean equals(Object o) {
            if (!(o instanceof QrPairingPayload)) {
                return false;
            }
            QrPairingPayload other = (QrPairingPayload) o;
            return protocolVersion == other.protocolVersion
                    && Objects.equals(deviceId, other.deviceId)
                    && Objects.equals(deviceName, other.deviceName);
        }

        @Override
        public int hashCode() {
            return Objects.hash(protocolVersion, deviceId, deviceName);
        }

        @Override
        public String toString() {
            return "QrPairingPayload[deviceId=" + deviceId + ", deviceName=" + deviceName
                    + ", protocolVersion=" + protocolVersion + "]";
        }
    }

    /**
     * Viewer settings shared by the pair. ProtocolLogic rebuilds the whole object on every change.
     */
    final class ViewerState {
        private final boolean active;
        private final PagingMode pagingMode;
        private final int anchorPage;
        private final boolean controlsVisible;

        public ViewerState(boolean active, PagingMode pagingMode, int anchorPage, boolean controlsVisible) {
            this.active = active;
            this.pagingMode = pagingMode;
            this.anchorPage = anchorPage;
            this.controlsVisible = controlsVisible;
        }

        public boolean active() {
            return active;
        }

        public PagingMode pagingMode() {
            return pagingMode;
        }

        public int anchorPage() {
            return anchorPage;
        }

        public boolean controlsVisible() {
            return controlsVisible;
        }

        /**
         * Compares field by field, so an identical rebuilt viewer counts as unchanged in
         * ProtocolLogic.updatedState.
         */
        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ViewerState)) {
                return false;
            }
            ViewerState other = (ViewerState) o;
            return active == other.active
                    && controlsVisible == other.controlsVisible
                    && anchorPage == other.anchorPage
                    && Objects.equals(pagingMode, other.pagingMode);
        }

        @Override
        public int hashCode() {
            return Objects.hash(active, controlsVisible, anchorPage, pagingMode);
        }

        @Override
        public String toString() {
            return "ViewerState[active=" + active + ", pagingMode=" + pagingMode + ", anchorPage=" + anchorPage
                    + ", controlsVisible=" + controlsVisible + "]";
        }
    }

    /**
     * What a device reports about its annotations for the requested file. ProtocolLogic looks only
     * at whether it is null; its fields matter only through equals.
     */
    final class AnnotationInfo {
        private final boolean hasAnnotations;
        private final long updatedAt;
        private final String contentHash;
        private final long byteSize;

        public AnnotationInfo(boolean hasAnnotations, long updatedAt, String contentHash, long byteSize) {
            this.hasAnnotations = hasAnnotations;
            this.updatedAt = updatedAt;
            this.contentHash = contentHash;
            this.byteSize = byteSize;
        }

        public boolean hasAnnotations() {
            return hasAnnotations;
        }

        public long updatedAt() {
            return updatedAt;
        }

        public String contentHash() {
            return contentHash;
        }

        public long byteSize() {
            return byteSize;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof AnnotationInfo)) {
                return false;
            }
            AnnotationInfo other = (AnnotationInfo) o;
            return hasAnnotations == other.hasAnnotations
                    && updatedAt == other.updatedAt
                    && byteSize == other.byteSize
                    && Objects.equals(contentHash, other.contentHash);
        }

        @Override
        public int hashCode() {
            return Objects.hash(hasAnnotations, updatedAt, byteSize, contentHash);
        }

        @Override
        public String toString() {
            return "AnnotationInfo[hasAnnotations=" + hasAnnotations + ", updatedAt=" + updatedAt
                    + ", contentHash=" + contentHash + ", byteSize=" + byteSize + "]";
        }
    }

    /**
     * annotationInfo is null until the device reports it, and ProtocolLogic clears it whenever
     * requestedFileState is not READY.
     */
    final class DeviceState {
        private final String id;
        private final String name;
        private final RequestedFileState requestedFileState;
        private final AnnotationInfo annotationInfo;

        public DeviceState(String id, String name, RequestedFileState requestedFileState, AnnotationInfo annotationInfo) {
            this.id = id;
            this.name = name;
            this.requestedFileState = requestedFileState;
            this.annotationInfo = annotationInfo;
        }

        public String id() {
            return id;
        }

        public String name() {
            return name;
        }

        public RequestedFileState requestedFileState() {
            return requestedFileState;
        }

        public AnnotationInfo annotationInfo() {
            return annotationInfo;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof DeviceState)) {
                return false;
            }
            DeviceState other = (DeviceState) o;
            return Objects.equals(id, other.id)
                    && Objects.equals(name, other.name)
                    && Objects.equals(requestedFileState, other.requestedFileState)
                    && Objects.equals(annotationInfo, other.annotationInfo);
        }

        @Override
        public int hashCode() {
            return Objects.hash(id, name, requestedFileState, annotationInfo);
        }

        @Override
        public String toString() {
            return "DeviceState[id=" + id + ", name=" + name + ", requestedFileState=" + requestedFileState
                    + ", annotationInfo=" + annotationInfo + "]";
        }
    }

    /**
     * Whole pair snapshot. updatedAt changes only when ProtocolLogic produces a different state,
     * and the order of devices is meaningful because swapDevices exchanges the first two entries.
     */
    final class PairState {
        private final int protocolVersion;
        private final long updatedAt;
        private final List<DeviceState> devices;
        private final String requestedFileName;
        private final ViewerState viewer;

        public PairState(int protocolVersion, long updatedAt, List<DeviceState> devices, String requestedFileName, ViewerState viewer) {
            this.protocolVersion = protocolVersion;
            this.updatedAt = updatedAt;
            // List.copyOf makes an unmodifiable copy, so later changes to the caller's list don't
            // leak in. It throws NullPointerException for a null list or a null element.
            this.devices = List.copyOf(devices);
            this.requestedFileName = requestedFileName;
            this.viewer = viewer;
        }

        public int protocolVersion() {
            return protocolVersion;
        }

        public long updatedAt() {
            return updatedAt;
        }

        public List<DeviceState> devices() {
            return devices;
        }

        public String requestedFileName() {
            return requestedFileName;
        }

        public ViewerState viewer() {
            return viewer;
        }

        /**
         * updatedAt is part of equality, so two states with the same content but different
         * timestamps are not equal.
         */
        @Override
        public boolean equals(Object o) {
            if (!(o instanceof PairState)) {
                return false;
            }
            PairState other = (PairState) o;
            return protocolVersion == other.protocolVersion
                    && updatedAt == other.updatedAt
                    && Objects.equals(devices, other.devices)
                    && Objects.equals(requestedFileName, other.requestedFileName)
                    && Objects.equals(viewer, other.viewer);
        }

        @Override
        public int hashCode() {
            return Objects.hash(protocolVersion, updatedAt, devices, requestedFileName, viewer);
        }

        @Override
        public String toString() {
            return "PairState[protocolVersion=" + protocolVersion + ", updatedAt=" + updatedAt + ", devices=" + devices
                    + ", requestedFileName=" + requestedFileName + ", viewer=" + viewer + "]";
        }
    }
}
