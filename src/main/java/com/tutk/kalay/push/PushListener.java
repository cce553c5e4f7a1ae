/*
 * Declares an empty interface with no methods.
 */
package com.tutk.kalay.push;

public interface PushListener {
}
