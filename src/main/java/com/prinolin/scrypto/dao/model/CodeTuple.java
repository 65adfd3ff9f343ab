package com.prinolin.scrypto.dao.model;

import app.base.BaseModel;

/**
 * The expected text of one zone in a code combination (table CODE_TUPLE): a LIKE pattern, a
 * marker ($A$, $N$, $R$) or a $$$ rule.
 */
public class CodeTuple extends BaseModel {

    public int combinationID;

    public int zoneDefinitionID;

    public String dataText;

    public CodeTuple() {
    }

    public String getDataText() {
        return dataText;
    }

    public int getZoneDefinitionID() {
        return zoneDefinitionID;
    }
}
