/*
 * Handle whose single operation, cancel(), takes no arguments and returns nothing.
 */
package top.caravan.core;

public interface Subscription {

  void cancel();
}
