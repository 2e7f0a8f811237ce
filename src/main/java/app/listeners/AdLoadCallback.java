/*
 * AdLoadCallback is a final subclass of AdEventListener that adds nothing of its own.
 */
package app.listeners;

import ads.AdEventListener;

public final class AdLoadCallback extends AdEventListener {
}
