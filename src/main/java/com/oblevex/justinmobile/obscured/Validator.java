package com.oblevex.justinmobile.obscured;

/**
 * A class that can validate a sequence of bytes represented as a String of hex values.
 *
 */
public class Validator {

    protected RegexBuilder rules = new RegexBuilder();

    private String encodedValue;
    private int type;
    private int index = -1;

    public RegexBuilder getRules() {
        return rules;
    }

    public void setRules(RegexBuilder rules) {
        this.rules = rules;
    }

    /**
     * Checks if the message is valid.
     *
     * @param bytes the message to validate
     * @return if the message is valid or not
     */
    public boolean validateMessage(ByteSource bytes) {
        if (rules == null) {
            throw new UnsupportedOperationException("validate");
        }
        return rules.isMatch(((ByteBlock) bytes).getDataHex());
    }

    /**
     * Get the encoded value.
     * @return the encoded value
     */
    public String getEncodedValue() {
        return encodedValue;
    }

    /**
     * Set the encoded value.
     *
     * @param encodedValue the encoded value
     */
    public void setEncodedValue(String encodedValue) {
        this.encodedValue = encodedValue;
    }

    /**
     * Get the encoded value as a byte array.
     *
     * @return the encoded value as a byte array
     */
    public byte[] getEncodedBytes() {
        return HexUtils.hexToBytes(this.encodedValue);
    }

    /**
     * Get the type of the validator.
     *
     * @return the type of the validator
     */
    public int getType() {
        return type;
    }

    /**
     * Set the type of the validator.
     *
     * @param type the type of the validator
     */
    public void setType(int type) {
        this.type = type;
    }

    /**
     * Get the index of the validator field.
     *
     * @return the index of the validator field
     */
    public int getIndex() {
        return index;
    }

    /**
     * Set the index of the validator field.
     *
     * @param index the index of the validator field
     */
    public void setIndex(int index) {
        this.index = index;
    }
}
