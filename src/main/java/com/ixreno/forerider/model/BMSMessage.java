package com.ixreno.forerider.model;

/**
 * One row of the BMS lists: a name and its value as text, "" until the value arrives.
 */
public class BMSMessage {

    private String messageName = "";
    private String messageValue = "";

    public String getMessageName() {
        return messageName;
    }

    public void setMessageName(String messageName) {
        this.messageName = messageName;
    }

    public String getMessageValue() {
        return messageValue;
    }

    public void setMessageValue(String messageValue) {
        this.messageValue = messageValue;
    }
}
