/*
 * Marker interface that adds nothing to Callback and only gives it a name in this package.
 */
package app.compat;

import callback.Callback;

public interface BaseCallback extends Callback {
}
