/*
 * Plain data holder for one prompt entry, with public fields read directly by the list adapters.
 */
package com.garvabex.widget.prompts;

public class PromptBean {
    public String id = "";
    public long projectId;
    public String contentType;
    public String info;
    public String type;
    public int index;
    public boolean isRead = false;//是否已读
    public boolean isDefaultShow = false;//是否的默认展示
    public long deleted;
    public long tutorId;
}
