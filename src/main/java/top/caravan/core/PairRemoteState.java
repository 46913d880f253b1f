/*
 * Whether the remote pair link is up, plus an optional message for the user.
 */
package top.caravan.core;

public record PairRemoteState(boolean connected, String message) {
}
