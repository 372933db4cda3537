package pl.weldevo.netigenads;

/** Stand-in for the maker's ad library callback: told when an interstitial closed or did not load. */
public interface OnAddClosedCallback {

    void addClosed();

    void notLoaded();
}
