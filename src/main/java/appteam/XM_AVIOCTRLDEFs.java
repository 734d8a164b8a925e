package appteam;

/**
 * The doorphone's own IO control structs, little-endian. Direct requests use their own types
 * (1812 unlock switch, 1814 set switch, 1816 unlock password, 1808 door list, 1810 door info,
 * 2048 firmware upgrade); fingerprint and file commands go through type 0x7F000008 with an int
 * sub-command at offset 0 and come back on 0x7F000009, the reply's sub-command being the
 * request's plus one.
 */
public class XM_AVIOCTRLDEFs {

	// ---- device screen (unlock switch, doors, support stream) ----

	// ---- fingerprints, event file, unlock password ----

}
