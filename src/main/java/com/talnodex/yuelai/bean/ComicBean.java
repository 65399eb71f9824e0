/*
 * Mutable Serializable state of one comic while it is read: ids, cover, catalogue and read urls, a
 * pay page, the reading position, chapter links and the chapter's image list.
 * ChapterSeekBarListener writes read_xid as the seek bar moves, and GetBookDirUiTask reads
 * read_page to reopen the saved page, so both fields carry the live position between screens.
 */
package com.talnodex.yuelai.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 漫画阅读数据,也是 comic/add 的返回。
 */
public class ComicBean implements Serializable {
    private long id;//cache_book _id
    private int web_id;
    private String name = "";
    /**
     * One field serves two uses, cover or single image, so callers must know which one they
     * stored.
     */
    private String comicPic = "";//封面,或单张图片地址
    private String chapter_url = "";//目录地址
    private String chapter_read_url = "";
    private String payurl = "";//开通VIP页面
    /**
     * read_xid is set straight from the chapter seek bar's progress, so it is a zero-based index
     * into the chapter list.
     */
    private int read_xid;//阅读章节下标
    /**
     * read_page is passed as the page to open when the catalogue is rebuilt.
     */
    private int read_page;
    private int mid;//cache_comic_img bookId
    /**
     * zid, szid and xzid are kept as ints; nothing here links them to read_xid.
     */
    private int zid;//章节
    private int szid;//上一章
    private int xzid;//下一章
    /**
     * Unlike the String fields, image has no default and stays null until set.
     */
    private List<String> image;//章节图片

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public int getWeb_id() { return web_id; }
    public void setWeb_id(int web_id) { this.web_id = web_id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getComicPic() { return comicPic; }
    public void setComicPic(String comicPic) { this.comicPic = comicPic; }
    public String getChapter_url() { return chapter_url; }
    public void setChapter_url(String chapter_url) { this.chapter_url = chapter_url; }
    public String getChapter_read_url() { return chapter_read_url; }
    public void setChapter_read_url(String chapter_read_url) { this.chapter_read_url = chapter_read_url; }
    public String getPayurl() { return payurl; }
    public void setPayurl(String payurl) { this.payurl = payurl; }
    public int getRead_xid() { return read_xid; }
    public void setRead_xid(int read_xid) { this.read_xid = read_xid; }
    public int getRead_page() { return read_page; }
    public void setRead_page(int read_page) { this.read_page = read_page; }
    public int getMid() { return mid; }
    public void setMid(int mid) { this.mid = mid; }
    public int getZid() { return zid; }
    public void setZid(int zid) { this.zid = zid; }
    public int getSzid() { return szid; }
    public void setSzid(int szid) { this.szid = szid; }
    public int getXzid() { return xzid; }
    public void setXzid(int xzid) { this.xzid = xzid; }
    public List<String> getImage() { return image; }
    public void setImage(List<String> image) { this.image = image; }

    @Override
    public String toString() {
        // The image list is printed through its own toString, so every url appears.
        return "ComicBean(" + "id=" + id
                + ", web_id=" + web_id
                + ", name='" + name + "'"
                + ", comicPic='" + comicPic + "'"
                + ", chapter_url='" + chapter_url + "'"
                + ", chapter_read_url='" + chapter_read_url + "'"
                + ", payurl='" + payurl + "'"
                + ", read_xid=" + read_xid
                + ", read_page=" + read_page
                + ", mid=" + mid
                + ", zid=" + zid
                + ", szid=" + szid
                + ", xzid=" + xzid
                + ", image=" + image + ")";
    }
}
