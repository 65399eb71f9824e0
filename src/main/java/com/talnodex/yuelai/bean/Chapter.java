/*
 * Mutable Serializable record of one catalogue chapter or bookmark: its ids, name, url, index,
 * cache flag and time. Every field has a plain getter and setter, and toString lists them all.
 */
package com.talnodex.yuelai.bean;

import java.io.Serializable;

/**
 * 目录章节 / 书签。
 */
public class Chapter implements Serializable {
    /**
     * id is a long while bid and bookId are ints, so moving an id between them narrows it.
     */
    private long id;//cache_chapter _id 或目录下标
    private int bid;//cache_id
    private int bookId;
    private String name = "";
    private String chapter_url = "";
    private int chapter_index;
    /**
     * A new Chapter has c_state 0, so it counts as uncached until something sets it to 1.
     */
    private int c_state;//0未缓存 1已缓存
    /**
     * Like name and chapter_url, this starts as an empty string rather than null.
     */
    private String end_time = "";//书签添加时间

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public int getBid() { return bid; }
    public void setBid(int bid) { this.bid = bid; }
    public int getBookId() { return bookId; }
    public void setBookId(int bookId) { this.bookId = bookId; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getChapter_url() { return chapter_url; }
    public void setChapter_url(String chapter_url) { this.chapter_url = chapter_url; }
    public int getChapter_index() { return chapter_index; }
    public void setChapter_index(int chapter_index) { this.chapter_index = chapter_index; }
    public int getC_state() { return c_state; }
    public void setC_state(int c_state) { this.c_state = c_state; }
    public String getEnd_time() { return end_time; }
    public void setEnd_time(String end_time) { this.end_time = end_time; }

    @Override
    public String toString() {
        // Lists every field in declaration order, quoting the strings.
        return "Chapter(" + "id=" + id
                + ", bid=" + bid
                + ", bookId=" + bookId
                + ", name='" + name + "'"
                + ", chapter_url='" + chapter_url + "'"
                + ", chapter_index=" + chapter_index
                + ", c_state=" + c_state
                + ", end_time='" + end_time + "'" + ")";
    }
}
