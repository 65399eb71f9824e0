/*
 * Mutable Serializable mirror of one cached chapter: ids, url, name, index, state and text, each
 * with a getter and setter.
 */
package com.talnodex.yuelai.bean;

import java.io.Serializable;

/**
 * cache_chapter 表的一行。
 */
public class ChapterCacheBean implements Serializable {
    /**
     * The row id is a long, while b_id is an int.
     */
    private long id;//cache_chapter _id
    private int b_id;//cache_book _id
    private String url = "";
    private String c_name = "";
    private int c_index;
    private int c_state;
    /**
     * c_text starts empty; it holds text that toString prints whole.
     */
    private String c_text = "";

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public int getB_id() { return b_id; }
    public void setB_id(int b_id) { this.b_id = b_id; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public String getC_name() { return c_name; }
    public void setC_name(String c_name) { this.c_name = c_name; }
    public int getC_index() { return c_index; }
    public void setC_index(int c_index) { this.c_index = c_index; }
    public int getC_state() { return c_state; }
    public void setC_state(int c_state) { this.c_state = c_state; }
    public String getC_text() { return c_text; }
    public void setC_text(String c_text) { this.c_text = c_text; }

    @Override
    public String toString() {
        // Concatenates every field, c_text included, so long text makes the output long.
        return "ChapterCacheBean(" + "id=" + id
                + ", b_id=" + b_id
                + ", url='" + url + "'"
                + ", c_name='" + c_name + "'"
                + ", c_index=" + c_index
                + ", c_state=" + c_state
                + ", c_text='" + c_text + "'" + ")";
    }
}
