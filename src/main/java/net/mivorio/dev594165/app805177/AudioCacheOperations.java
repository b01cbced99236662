package net.mivorio.dev594165.app805177;

// The type AudioCacheService implements and the screens give their cache field; no member is
// called through it, so it declares none.
public interface AudioCacheOperations {
}
