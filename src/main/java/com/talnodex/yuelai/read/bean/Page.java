/*
 * Splits a chapter's lines into pages of countLine lines and tracks the current page with a
 * zero-based index. setLines and then setCountLine must run before any paging call. The navigation
 * methods move index and save the old value in lastIndex so cancel can restore it. With isSave
 * false, getPreLines and getNextLine only peek at a neighbouring page and leave index unchanged.
 */
package com.talnodex.yuelai.read.bean;

import com.talnodex.yuelai.utils.CatchUtils;
import com.talnodex.yuelai.utils.QUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Page {
    int index;
    int lastIndex = -1;
    int count;
    int countLine;
    List<String> lines;
    public String chapterName;

    /**
     * The page count is ceil(lines / count), at least 1, plus one when isLast is set. For example,
     * 25 lines at 10 per page gives 3, or 4 with isLast.
     */
    public void setCountLine(int count, boolean isLast) {
        countLine = count;
        if (lines.size() < count) {
            this.count = 1;
        } else {
            this.count = lines.size() / count;
            if (lines.size() % count != 0) {
                this.count++;
            }
        }
        if (isLast) this.count++;
    }

    public boolean ispage(){
        return false;
    }

    /**
     * True while fewer seconds than the configured ads time have passed since the stored ad time.
     */
    public boolean isShowAd() {
        long sec = CatchUtils.Companion.getAdTime();
        long time = (new Date().getTime()) / 1000;
        return time - sec < QUtils.Companion.getInitBean().getAdsTime();
    }


    public List<String> getEndLines() {
        lastIndex = index;
        int x = lines.size() % countLine;
        // A last page that is full holds countLine lines.
        if (x == 0) x = Math.min(countLine, lines.size());
        index = (lines.size() - x) / countLine;
        List<String> list = new ArrayList<>();
        // When every line fits on one page, all of them are returned.
        if (lines.size()<=x)
        {
            list.addAll(lines);
        }
        else
            for (int i = lines.size() - x; i < lines.size(); i++) {
                list.add(lines.get(i));
            }
        return list;
    }

    public List<String> getFirstLines() {
        lastIndex = index;
        index = 0;
        List<String> list = new ArrayList<>();
        for (int i = 0; i < Math.min(lines.size(), countLine); i++) {
            list.add(lines.get(i));
        }
        return list;

    }
    public List<String> getPreLines(boolean isSave) {
        // Returns null on the first page, and also when index equals count.
        if (index <= 0 || index == count) return null;
        if (isSave)
            lastIndex = index;
        index--;
        int start = index * countLine;
        List<String> list = new ArrayList<>();
        for (int i = 0; i < countLine; i++) {
            if (i + start < lines.size())
                list.add(lines.get(i + start));
            else break;
        }
        if (!isSave){
            index++;
        }

        return list;

    }

    public List<String> getNextLine(boolean isSave) {
        // max is the last page's zero-based index: 20 lines at 10 per page gives 1, and 25 gives
        // 2.
        int max;
        if (lines.size() % countLine == 0)
            max = lines.size() / countLine - 1;
        else
            max = lines.size() / countLine;

        if (index >= max)
            return null;
        else {
            if (isSave) lastIndex = index;
            index++;
            int start = index * countLine;
            int count = Math.min(countLine, lines.size() - start);
            List<String> list = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                list.add(lines.get(start + i));
            }
            if (!isSave) index--;
            return list;
        }
    }

    public List<String> getCurrentLine() {
        int start = index * countLine;
        List<String> list = new ArrayList<>();
        // When index points past the end, count is zero or negative and the list is empty. For
        // example, after getAdvEndIndex on 20 lines at 10 per page, start is 20 and count is 0.
        int count = Math.min(countLine, lines.size() - start);
        for (int i = 0; i < count; i++) {
            list.add(lines.get(start + i));
        }
        return list;
    }

    public void setLines(List<String> lines) {
        this.lines = lines;
    }

    /**
     * Restores the index saved by the last saving move; lastIndex starts at -1 before any move.
     */
    public void cancel() {

        index=lastIndex;
    }

    /**
     * One-based page number for display.
     */
    public int getIndex() {
        return index + 1;
    }

    public int getCount() {
        return count;
    }


    public void setIndex(int index) {
        this.index = index;
    }

    public int getLastIndex() {
        return lastIndex;
    }

    public int addIndex() {
        index++;
        return index;
    }

    public void getAdvEndIndex() {
        // Sets index one past the last page's index: 25 lines at 10 per page gives 3, 20 lines 2.
        index = (lines.size() - 1) / countLine + 1;
    }

}
