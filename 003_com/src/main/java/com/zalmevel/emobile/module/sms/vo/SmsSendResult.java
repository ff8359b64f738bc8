/*
 * Outcome of one sendMsg call: whether it succeeded and the provider's response text, both
 * read-only.
 */
package com.zalmevel.emobile.module.sms.vo;

public class SmsSendResult {

    private boolean success;

    private String response;

    public boolean isSuccess() {
        return success;
    }

    public String getResponse() {
        return response;
    }
}
