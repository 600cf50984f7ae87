/*
 * Keeps one BannerState in an AtomicReference, set at construction, so later reads and
 * replacements of the state are atomic.
 */
package app.ad;

import java.util.concurrent.atomic.AtomicReference;

import app.push.BannerState;

/**
 * Hands a banner's state (manager, ad, content type) to FullScreenBanner, which also writes the
 * active notification id into it while a survey is on screen.
 */
public class BannerHolder {

    public final AtomicReference<BannerState> stateRef = new AtomicReference<>();

    public BannerHolder(BannerState state) {
        stateRef.set(state);
    }
}
