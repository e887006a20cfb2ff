package com.torvodex.model;

import java.util.List;

/**
 * One entry of a suggestion-server answer (read by Gson) and a stored segment: type 10 is a
 * finding (status 1 new, -1 gone) over code points start..end with its message and the suggested
 * replacement words in details; type 1 carries a message, an acknowledged version, a progress
 * index or a pong.
 */
public class WordSegment {
    /**
     * Gson sets fields by name, without setters, so index, kind and pong, which have no setter,
     * come only from the server's JSON.
     */
    private int start, end, type;
    /**
     * Boxed so that a field the answer leaves out stays null instead of 0; unboxing such a null
     * throws.
     */
    private Integer id, status, version, index, kind, flag;
    private String message, text;
    private List<String> details;
    private Integer pong;

    public int getStart() { return start; }
    public void setStart(int start) { this.start = start; }
    public int getEnd() { return end; }
    public void setEnd(int end) { this.end = end; }
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public Integer getId() { return id; }
    public void setId(Integer id) { this.id = id; }
    public Integer getStatus() { return status; }
    public void setStatus(Integer status) { this.status = status; }
    public Integer getVersion() { return version; }
    public void setVersion(Integer version) { this.version = version; }
    public Integer getIndex() { return index; }
    public Integer getKind() { return kind; }
    public Integer getFlag() { return flag; }
    public void setFlag(Integer flag) { this.flag = flag; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    public List<String> getDetails() { return details; }
    public void setDetails(List<String> details) { this.details = details; }
    public Integer getPong() { return pong; }
}
