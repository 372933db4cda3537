package pl.weldevo.netigenads;

/** Stand-in for the maker's ad library entry of one promoted app; nothing fills it here. */
public class MoreAppItem {
}
