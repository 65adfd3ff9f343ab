package com.prinolin.scrypto.dao.model;

import app.base.BaseModel;

import java.util.Date;

/**
 * One stored code combination of a product (table CODE_COMBINATION). A date of new Date(0) means
 * no date, so neither date is ever null.
 */
public class CodeCombination extends BaseModel {

    public int combinationID;

    public int responseID;

    public int productID;

    public String title;

    public Date activationDate = new Date(0);

    public Date expirationDate = new Date(0);

    public CodeCombination() {
    }

    public int getCombinationID() {
        return combinationID;
    }

    public int getProductID() {
        return productID;
    }

    public Date getActivationDate() {
        return activationDate;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }
}
