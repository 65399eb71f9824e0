/*
 * Mutable record of one book: its identity, source site, reading position and caching progress. It
 * offers one getter and one setter per field and a toString that lists every field. Implementing
 * Serializable lets whole instances go through Java serialization, so any field added here must
 * itself be serializable; today every field is a primitive or a String.
 */
package com.talnodex.yuelai.bean;

import java.io.Serializable;

/**
 * 书籍(小说/漫画/影视)数据,本地书架、历史、缓存与云书架共用。
 */
public class BookBean implements Serializable {
    /**
     * The local row id is a long, while cache_id and b_id are ints, so copying this id into either
     * narrows it.
     */
    private long id;//本地库 _id
    private int web_id;//站源(规则)id
    private int book_read_type;//1小说 2漫画 3影视 4听书
    /**
     * Every String field starts as an empty string, so a fresh instance returns "" rather than
     * null from its getters; a setter can still store null.
     */
    private String name = "";
    private String book_img = "";//封面
    private String author = "";
    private String classify = "";//分类
    private String describe = "";//简介
    private String book_state = "";//连载状态
    private String book_source = "";//站源名称
    /**
     * The chapter last read and the site's newest chapter are kept as two separate names, so one
     * can change without touching the other.
     */
    private String new_chapter = "";//阅读到的章节名
    private String web_new_chapter = "";//网站最新章节
    private String newest_time = "";//更新时间
    /**
     * The catalogue address and the single-chapter address are separate fields; neither is derived
     * from web_url or bookUrl here.
     */
    private String chapter_list_url = "";//目录地址
    private String chapter_url = "";//章节地址
    private String web_url = "";//站点网址
    private String web_add_url = "";
    private String bookUrl = "";
    /**
     * chapter_index and page_index together give the reading position; both start at 0 on a new
     * instance.
     */
    private int chapter_index;
    private int page_index;
    /**
     * cache_num and cache_number are independent counters: for example 12 cached chapters out of a
     * 40-chapter catalogue gives cache_num 12 and cache_number 40, with no check that the first
     * stays at or below the second.
     */
    private int cache_num;//已缓存章节数
    private int cache_number;//目录章节数
    /**
     * cache_id is an int even though row ids elsewhere in this class are long.
     */
    private int cache_id;//cache_book _id
    private int b_id;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public int getWeb_id() { return web_id; }
    public void setWeb_id(int web_id) { this.web_id = web_id; }
    public int getBook_read_type() { return book_read_type; }
    public void setBook_read_type(int book_read_type) { this.book_read_type = book_read_type; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getBook_img() { return book_img; }
    public void setBook_img(String book_img) { this.book_img = book_img; }
    public String getAuthor() { return author; }
    public void setAuthor(String author) { this.author = author; }
    public String getClassify() { return classify; }
    public void setClassify(String classify) { this.classify = classify; }
    public String getDescribe() { return describe; }
    public void setDescribe(String describe) { this.describe = describe; }
    public String getBook_state() { return book_state; }
    public void setBook_state(String book_state) { this.book_state = book_state; }
    public String getBook_source() { return book_source; }
    public void setBook_source(String book_source) { this.book_source = book_source; }
    public String getNew_chapter() { return new_chapter; }
    public void setNew_chapter(String new_chapter) { this.new_chapter = new_chapter; }
    public String getWeb_new_chapter() { return web_new_chapter; }
    public void setWeb_new_chapter(String web_new_chapter) { this.web_new_chapter = web_new_chapter; }
    public String getNewest_time() { return newest_time; }
    public void setNewest_time(String newest_time) { this.newest_time = newest_time; }
    public String getChapter_list_url() { return chapter_list_url; }
    public void setChapter_list_url(String chapter_list_url) { this.chapter_list_url = chapter_list_url; }
    public String getChapter_url() { return chapter_url; }
    public void setChapter_url(String chapter_url) { this.chapter_url = chapter_url; }
    public String getWeb_url() { return web_url; }
    public void setWeb_url(String web_url) { this.web_url = web_url; }
    public String getWeb_add_url() { return web_add_url; }
    public void setWeb_add_url(String web_add_url) { this.web_add_url = web_add_url; }
    public String getBookUrl() { return bookUrl; }
    public void setBookUrl(String bookUrl) { this.bookUrl = bookUrl; }
    public int getChapter_index() { return chapter_index; }
    public void setChapter_index(int chapter_index) { this.chapter_index = chapter_index; }
    public int getPage_index() { return page_index; }
    public void setPage_index(int page_index) { this.page_index = page_index; }
    public int getCache_num() { return cache_num; }
    public void setCache_num(int cache_num) { this.cache_num = cache_num; }
    public int getCache_number() { return cache_number; }
    public void setCache_number(int cache_number) { this.cache_number = cache_number; }
    public int getCache_id() { return cache_id; }
    public void setCache_id(int cache_id) { this.cache_id = cache_id; }
    public int getB_id() { return b_id; }
    public void setB_id(int b_id) { this.b_id = b_id; }

    @Override
    public String toString() {
        // Builds the text by concatenation in declaration order, with strings in single quotes and
        // numbers bare; describe and every url are printed in full, so the result can be long.
        return "BookBean(" + "id=" + id
                + ", web_id=" + web_id
                + ", book_read_type=" + book_read_type
                + ", name='" + name + "'"
                + ", book_img='" + book_img + "'"
                + ", author='" + author + "'"
                + ", classify='" + classify + "'"
                + ", describe='" + describe + "'"
                + ", book_state='" + book_state + "'"
                + ", book_source='" + book_source + "'"
                + ", new_chapter='" + new_chapter + "'"
                + ", web_new_chapter='" + web_new_chapter + "'"
                + ", newest_time='" + newest_time + "'"
                + ", chapter_list_url='" + chapter_list_url + "'"
                + ", chapter_url='" + chapter_url + "'"
                + ", web_url='" + web_url + "'"
                + ", web_add_url='" + web_add_url + "'"
                + ", bookUrl='" + bookUrl + "'"
                + ", chapter_index=" + chapter_index
                + ", page_index=" + page_index
                + ", cache_num=" + cache_num
                + ", cache_number=" + cache_number
                + ", cache_id=" + cache_id
                + ", b_id=" + b_id + ")";
    }
}
