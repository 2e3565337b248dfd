package com.oblevex.justinmobile.obscured;

/**
 * A class that can validate a sequence of bytes represented as a String of hex values.
 *
 */
public class MessageValidator {

    protected RegexBuilder rules;

    protected ByteSource message;

    public MessageValidator(ByteSource message) {
        this.message = message;
    }

    public void setRules(RegexBuilder rules) {
        this.rules = rules;
    }

    public ByteSource getMessage() {
        return message;
    }

    /**
     * Get the message encoded as a HEX string.
     *
     * @return the message encoded as a HEX string
     */
    public String getMessageText() {
        return ByteUtils.toHexString(message.getBytes());
    }

    /**
     * Build the error structure of the message.
     *
     * @return the {@link ErrorDetail} instance
     */
    public ErrorDetail buildResult() {
        ErrorDetail result = new ErrorDetail();
        if (rules == null) {
            throw new UnsupportedOperationException("validate");
        }
        if (rules.isMatch(((ByteBlock) message).getDataHex())) {
            result.setError(false);
        } else {
            result.setError(true);
            result.setMessage("Error de validación del mensaje");
        }
        return result;
    }
}
