package com.zalmevel.emobile.module.sms.util;

/**
 * What an SMS is sent for; the number is stored in the SMS record.
 */
public enum SmsType {
    /**
     * The number is stored in SMS records, so an existing value must not change.
     */
    VCODE(1);

    private final int value;

    SmsType(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
