package pl.dortanex.mpos.payment.model;

import lombok.Getter;
import lombok.Setter;

/**
 * The CA public keys to upload to a reader. The version is compared as a string with the one the
 * reader last received, so it must sort in time order (e.g. "20240131").
 */
@Getter
@Setter
public class CAKeys {

    private String version;

    private CAKey[] keys;
}
