/*
 * Prompt data that cannot change except for the new flag, which setNew can clear.
 */
package com.garvabex.widget.prompt;

/**
 * One prompt of the list: its content type (TEXT, IMAGES, AUDIO, VIDEO), its content as a JSON
 * string, and whether it is an answer (type "ANSWER") or a tip, new or already read.
 */
public class PromptDataBean {
    private long id;
    private String contentType;
    private String info;
    private String type;
    /**
     * Starts true, so every prompt counts as new until setNew(false) is called.
     */
    private boolean isNew = true;

    public PromptDataBean(long id, String contentType, String info, String type) {
        this.id = id;
        this.contentType = contentType;
        this.info = info;
        this.type = type;
    }

    public long getId() {
        return id;
    }

    public String getContentType() {
        return contentType;
    }

    public String getInfo() {
        return info;
    }

    /**
     * An exact, case-sensitive match; a null or any other type counts as a tip.
     */
    public boolean isAnswer() {
        return "ANSWER".equals(type);
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }
}
