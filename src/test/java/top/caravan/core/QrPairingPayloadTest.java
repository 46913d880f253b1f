/*
 * Checks the QR pairing payload in three ways. A payload survives toJson and then parse unchanged.
 * Parse returns null for a wrong type or a missing deviceId. Protocol version 1 still parses but
 * is reported incompatible, while the current version is compatible.
 */
package top.caravan.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QrPairingPayloadTest {

    @Test
    public void toJsonParsesBackAndCurrentVersionIsCompatible() {
        // The name holds quotes and a backslash, so equality after the round trip shows that
        // toJson escapes them.
        Protocol.QrPairingPayload payload = new Protocol.QrPairingPayload("dev-1", "Tab \"A\" \\ 1", Protocol.CURRENT_VERSION);
        Protocol.QrPairingPayload parsed = Protocol.QrPairingPayload.parse(payload.toJson());
        assertEquals(payload, parsed);
        assertTrue(parsed.isCompatible());
    }

    @Test
    public void wrongTypeOrMissingIdIsRejected() {
        assertNull(Protocol.QrPairingPayload.parse(
                "{\"type\":\"other\",\"deviceId\":\"dev-1\",\"deviceName\":\"A\",\"protocolVersion\":2}"));
        // Same type as a valid payload but with no deviceId.
        assertNull(Protocol.QrPairingPayload.parse(
                "{\"type\":\"caravan-qr-pairing\",\"deviceName\":\"A\",\"protocolVersion\":2}"));
    }

    @Test
    public void versionOneParsesButIsIncompatible() {
        Protocol.QrPairingPayload parsed = Protocol.QrPairingPayload.parse(
                "{\"type\":\"caravan-qr-pairing\",\"deviceId\":\"dev-1\",\"deviceName\":\"A\",\"protocolVersion\":1}");
        assertEquals(new Protocol.QrPairingPayload("dev-1", "A", 1), parsed);
        assertFalse(parsed.isCompatible());
    }
}
