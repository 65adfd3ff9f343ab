/*
 * Holds one product's data: its identity and version, its company, an update date, a status, an
 * LED flag, and the metadata and raw bytes of two images, a main image and an overlay. Both
 * constructors set every field except the two byte arrays, which can only be filled through their
 * setters or by direct field access. Only the second constructor sets ledButtonOn, so the first
 * leaves it false. All fields are public and the accessors read or write them directly.
 */
package com.prinolin.scrypto.dao.model;

import app.base.BaseModel;

import java.util.Date;

public class Product extends BaseModel {


    /**
     * This is a boxed Integer, so it stays null after the no-argument constructor until it is set.
     */
    public Integer productID;

    public String title;

    public String name;

    public Integer version;

    public String company;

    public Integer companyId;

    public Date updated;

    public Long imageSize;

    public String imageType;

    public String imageURL;

    /**
     * Neither constructor fills this, so it is null until setImageData or a direct write supplies
     * the bytes.
     */
    public byte[] imageData;

    public Long overlaySize;

    public String overlayType;

    public String overlayURL;

    /**
     * Like imageData, this stays null until it is set explicitly.
     */
    public byte[] overlayData;
    public String status;

    /**
     * As a primitive it defaults to false when a constructor does not set it.
     */
    public boolean ledButtonOn;

    // constructor
    public Product() {
    }

    /**
     * Arguments are positional and several share the type String. Swapping title, name, company or
     * the URLs still compiles but fills the wrong fields.
     */
    public Product(
            Integer productID, String title, String name,
            Integer version, String company, Integer companyId,
            Date updated, Long imageSize, String imageType,
            String imageURL, Long overlaySize, String overlayType,
            String overlayURL, String status

    ) {
        this.productID = productID;
        this.title = title;
        this.name = name;
        this.version = version;
        this.company = company;
        this.companyId = companyId;
        this.updated = updated;
        this.imageSize = imageSize;
        this.imageType = imageType;
        this.imageURL = imageURL;
        this.overlaySize = overlaySize;
        this.overlayType = overlayType;
        this.overlayURL = overlayURL;
        this.status = status;
    }


    /**
     * This matches the first constructor except for ledButtonOn, which comes directly after
     * version. A call that leaves it out resolves to the first constructor, where the flag stays
     * false.
     */
    public Product(
            Integer productID, String title, String name,
            Integer version, boolean ledButtonOn, String company, Integer companyId,
            Date updated, Long imageSize, String imageType,
            String imageURL, Long overlaySize, String overlayType,
            String overlayURL, String status

    ) {
        this.productID = productID;
        this.title = title;
        this.name = name;
        this.version = version;
        this.ledButtonOn = ledButtonOn;
        this.company = company;
        this.companyId = companyId;
        this.updated = updated;
        this.imageSize = imageSize;
        this.imageType = imageType;
        this.imageURL = imageURL;
        this.overlaySize = overlaySize;
        this.overlayType = overlayType;
        this.overlayURL = overlayURL;
        this.status = status;
    }


    public String getCompany() {
        return company;
    }

    public Integer getCompanyId() {
        return companyId;
    }

    /**
     * Returns the stored array itself, so a caller who changes its bytes changes this product's
     * image data.
     */
    public byte[] getImageData() {
        return imageData;
    }

    public Long getImageSize() {
        return imageSize;
    }

    public String getImageType() {
        return imageType;
    }

    public String getImageURL() {
        return imageURL;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the stored array, the same as getImageData.
     */
    public byte[] getOverlayData() {
        return overlayData;
    }

    public Long getOverlaySize() {
        return overlaySize;
    }

    public String getOverlayType() {
        return overlayType;
    }

    public String getOverlayURL() {
        return overlayURL;
    }

    public Integer getProductID() {
        return productID;
    }

    public String getStatus() {
        return status;
    }

    public String getTitle() {
        return title;
    }

    public Date getUpdated() {
        return updated;
    }

    public Integer getVersion() {
        return version;
    }

    public boolean isLedButtonOn() {
        return ledButtonOn;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public void setCompanyId(Integer companyId) {
        this.companyId = companyId;
    }

    /**
     * Stores the reference it is given, so later changes to the caller's array show up here.
     */
    public void setImageData(byte[] imageData) {
        this.imageData = imageData;
    }

    public void setImageSize(Long imageSize) {
        this.imageSize = imageSize;
    }

    public void setImageType(String imageType) {
        this.imageType = imageType;
    }

    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    public void setLedButtonOn(boolean ledButtonOn) {
        this.ledButtonOn = ledButtonOn;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Stores the reference it is given, the same as setImageData.
     */
    public void setOverlayData(byte[] overlayData) {
        this.overlayData = overlayData;
    }

    public void setOverlaySize(Long overlaySize) {
        this.overlaySize = overlaySize;
    }

    public void setOverlayType(String overlayType) {
        this.overlayType = overlayType;
    }

    public void setOverlayURL(String overlayURL) {
        this.overlayURL = overlayURL;
    }

    public void setProductID(Integer productID) {
        this.productID = productID;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUpdated(Date updated) {
        this.updated = updated;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }
}
