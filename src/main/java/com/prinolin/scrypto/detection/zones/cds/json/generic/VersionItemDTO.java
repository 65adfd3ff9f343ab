package com.prinolin.scrypto.detection.zones.cds.json.generic;

/**
 * Base of the versioned CDS parameter sets: the version the JSON declares.
 */
public class VersionItemDTO {

    public String version;
}
