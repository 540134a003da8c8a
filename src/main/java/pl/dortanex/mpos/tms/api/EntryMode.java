package pl.dortanex.mpos.tms.api;

/**
 * Entry mode as the host knows it. Sent by name; EntryModeTypeAdapter also reads the legacy
 * numeric codes.
 */
public enum EntryMode {
	ICC, CONTACTLESS_ICC, CONTACTLESS_MSD, MAGSTRIPE, MAGSTRIPE_FALLBACK, KEY_ENTERED
}
