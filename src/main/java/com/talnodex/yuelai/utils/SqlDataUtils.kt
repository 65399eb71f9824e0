/*
 * Stores the reading app's local data in one SQLite file, all through a companion object whose
 * methods share a single private database handle. init must run before any other call, because
 * every method reaches the handle through !! and throws a NullPointerException while it is still
 * null. The methods are grouped by table: downloaded videos, comic image rows and image sizes,
 * search terms and search results, cached books and chapters, bookmarks, websites, reading history
 * and the bookshelf. Most writes first run a count or lookup query and then choose between insert
 * and update, so duplicate handling lives in Kotlin rather than in unique constraints. Readers
 * take cursor columns by position, so each one depends on the column order in the matching create
 * statement.
 */
package com.talnodex.yuelai.utils

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.talnodex.yuelai.bean.BookBean
import com.talnodex.yuelai.bean.Chapter
import com.talnodex.yuelai.bean.ChapterCacheBean
import com.talnodex.yuelai.bean.ComicBean
import com.talnodex.yuelai.bean.ComicImgBean
import com.talnodex.yuelai.bean.VideoLoadBean
import com.talnodex.yuelai.bean.WebSiteBean
import java.text.SimpleDateFormat
import java.util.Date

/**
 * The class has no instance state; callers use the companion members directly, as in
 * SqlDataUtils.init(context).
 */
class SqlDataUtils {
    /**
     * The companion object holds the one database handle and every query method, so all callers in
     * the process share the same connection.
     */
    companion object{

        /**
         * This tag is used by the cache-clearing and search-history methods; most other methods
         * pass their own literal tag to Logger.
         */
        var TAG = "SqlDataUtils"

        //创建数据库
        fun init(context: Context){
            // The file sits in the app's private files directory, so its rows survive restarts and
            // are removed only with the app's data. Calling init again assigns a new handle to db.
            db = SQLiteDatabase.openOrCreateDatabase(context.filesDir.toString()+"/reading.db3",null)
            // Every table uses "create if not exists", so init can run on each launch without
            // losing rows; editing a column list here does not change a table that already exists
            // on a device.
            db!!.execSQL("create table if not exists comic_read_img(_id integer primary key autoincrement, imgUrl varchar(100), width integer(4), height integer(4))")
            // Column positions are 0 _id, 1 web_id, 2 b_type, 3 b_name, 4 b_img, 5 c_name, 6
            // c_list_url, 7 c_add_url, 8 c_index, 9 page_index, 10 addTime; selectShelf reads by
            // these indexes. addTime receives epoch milliseconds, not a formatted date.
            db!!.execSQL("create table if not exists bookshelf(_id integer primary key autoincrement,  web_id integer(4),  b_type integer(2),  b_name varchar(100), b_img varchar(100), c_name varchar(100), c_list_url varchar(50), c_add_url varchar(50), c_index integer(4), page_index integer(4),  addTime date(20))")
            // read_history has the same columns in the same order as bookshelf, so
            // selectReadHistory uses the same positions as selectShelf.
            db!!.execSQL("create table if not exists read_history(_id integer primary key autoincrement,  web_id integer(4),  b_type integer(2),  b_name varchar(100), b_img varchar(100), c_name varchar(100), c_list_url varchar(50), c_add_url varchar(50), c_index integer(4), page_index integer(4),  addTime date(20))")
            db!!.execSQL("create table if not exists website_table( _id integer primary key autoincrement, url varchar(100), name varchar(50), w_state integer(2))")
            // selectAllBookmark reads positions 0 to 5 in this order; add_time holds a formatted
            // text date.
            db!!.execSQL("create table if not exists bookmark( _id integer primary key autoincrement, web_url varchar(100), b_name varchar(50), c_name varchar(50), c_index integer(6), add_time varchar(50))")
            // The _id of a cache_book row is the key that cache_chapter.cache_id and
            // cache_comic_img.bookId point at, and deleteCacheBook removes all three by that one
            // value. The web_name column receives the book's web_url.
            db!!.execSQL("create table if not exists cache_book( _id integer primary key autoincrement, web_name varchar(50), web_id integer(4), cache_type integer(6), name varchar(50), img_url varchar(100), add_time varchar(50))")
            // c_state is 0 until a chapter's content is stored and 1 afterwards. For comic
            // chapters, chapter_num holds the expected image count, which setComicImgState
            // compares with the number of finished images.
            db!!.execSQL("create table if not exists cache_chapter( _id integer primary key autoincrement, cache_id integer(6), c_url varchar(100), c_name varchar(50), c_index integer(6), c_text text, chapter_num integer(6), c_state integer(2))")
            // chapterId is matched against cache_chapter._id when a chapter's completion is worked
            // out, and state goes from 0 to 1 once an image is downloaded.
            db!!.execSQL("create table if not exists cache_comic_img( _id integer primary key autoincrement, bookId integer(6), chapterId integer(6), img_index integer(6), url varchar(100), state integer(6), c_content text)")
            // httpUrl is the lookup key for nearly every video method. fileNumber is the total
            // segment count and loadNumber the number of segments finished; a download counts as
            // complete when the two are equal.
            db!!.execSQL("create table if not exists cache_video( _id integer primary key autoincrement, name varchar(50), pic varchar(100), webId integer(6), httpUrl text, pathUrl text, fileNumber integer(6), loadNumber integer(6), add_time varchar(50))")
            // selectSearchByName and selectSourceListByName read these columns by position, from
            // web_id at 2 to classify at 11.
            db!!.execSQL("create table if not exists search_record( _id integer primary key autoincrement, search_name varchar(50), web_id integer(4), web_name varchar(50), b_type integer(4), b_name varchar(50), new_name varchar(50), img_url varchar(100), author varchar(50), details text, b_state varchar(50), classify varchar(50))")
            // seek_record keeps plain search terms per type; the ordering of its _id values is
            // what gives recency in selectRecordByType.
            db!!.execSQL("create table if not exists seek_record( _id integer primary key autoincrement, name varchar(50), type varchar(50) )")

        }

        //清理数据库缓存
        fun deleteAllCache(){
            // The deletes clear search terms, search results, cached books, chapters and comic
            // images. Bookshelf, reading history, bookmarks, websites, cache_video and
            // comic_read_img are left alone. An exception stops the remaining deletes and is only
            // logged.
            try {
                db!!.delete("seek_record",null,null)
                db!!.delete("search_record",null,null)
                db!!.delete("cache_book",null,null)
                db!!.delete("cache_chapter",null,null)
                db!!.delete("cache_comic_img",null,null)

            }catch (e : Exception){
                Logger.i(TAG,"清理数据库缓存异常")
            }
        }

        //删除章节缓存
        fun deleteChapter(){
            try {
                // Removes every chapter row for every cached book; the cache_book rows themselves
                // remain.
                db!!.delete("cache_chapter",null,null)

            }catch (e : Exception){
                Logger.i(TAG,"清理数据库缓存异常")
            }
        }

        //新增视频缓存
        fun addLoadVideo(video : VideoLoadBean):Long{
            // Returns 0 when a row with the same httpUrl already exists; otherwise it returns
            // insert's result, which is the new row id or -1 on failure.
            var result:Long = 0
            if(!isVideoExist(video.vodNetworkUrl)){
                val values = ContentValues()
                values.put("name", video.vodName)
                values.put("pic", video.vodPic)
                values.put("webId", video.webId)
                values.put("httpUrl", video.vodNetworkUrl)
                values.put("pathUrl", video.vodUrl)
                // Both counters start at 0, so selectVidLoad sees 0 == 0 for a new row until
                // updateFileNUmber stores a segment count.
                values.put("fileNumber", 0)
                values.put("loadNumber", 0)
                // add_time is stored as epoch milliseconds in a varchar column, which is different
                // from the formatted strings used by cache_book and bookmark.
                values.put("add_time", Date().time)
                result = db!!.insert("cache_video", null, values)

            }
            return result
        }

        //查询缓存
        fun getVideoLoad() : List<VideoLoadBean>{
            val data = mutableListOf<VideoLoadBean>()
            // There is no ORDER BY, so rows come back in whatever order SQLite returns them.
            val cursor = db!!.rawQuery("select * from cache_video",null)
            while (cursor.moveToNext()){
                val item = VideoLoadBean()
                // Indexes 0 to 7 follow the cache_video create statement; add_time at index 8 is
                // not read.
                item.vid = cursor.getLong(0)
                item.vodName = cursor.getString(1)
                item.vodPic = cursor.getString(2)
                item.webId = cursor.getInt(3)
                item.vodNetworkUrl= cursor.getString(4)
                item.vodUrl = cursor.getString(5)
                item.fileNumber = cursor.getInt(6)
                item.loadNumber = cursor.getInt(7)
                data.add(item)
            }
            cursor.close()
            return data
        }

        //查询缓存
        fun getVideoLoadById(id : Int) : VideoLoadBean{
            val item = VideoLoadBean()

            // The id is bound as a string argument; SQLite compares it with the integer _id column
            // through type affinity.
            val cursor = db!!.rawQuery("select * from cache_video where _id = ?", arrayOf(id.toString()))
            // With no such row, the returned bean keeps its default values.
            if(cursor.moveToFirst()){
                item.vid = cursor.getLong(0)
                item.vodName = cursor.getString(1)
                item.vodPic = cursor.getString(2)
                item.webId = cursor.getInt(3)
                item.vodNetworkUrl= cursor.getString(4)
                item.vodUrl = cursor.getString(5)
                item.fileNumber = cursor.getInt(6)
                item.loadNumber = cursor.getInt(7)

            }
            cursor.close()
            return item
        }

        //判断是否已经存在数据
        private fun isVideoExist(url : String): Boolean {
            var result = false
            // count() always yields exactly one row, so the result depends only on whether the
            // count is above zero.
            val cursor = db!!.rawQuery("select count(_id) from cache_video where httpUrl = ? ", arrayOf(url))
            if (cursor.moveToFirst()) {
                val count: Int = cursor.getInt(0)
                cursor.close()
                //数据库数量正常
                if (count > 0 ) {
                    result = true
                }
            } else {
                result = false
            }
            return result
        }

        //更新分段数量
        fun updateFileNUmber(url : String, number :Int){
            // Nothing is written when no row has this url.
            val cursor = db!!.rawQuery("select fileNumber from cache_video where httpUrl = ?", arrayOf(url))
            var fNumber = 0

            if (cursor.moveToFirst()) {
                fNumber =  cursor.getInt(0)
                //分段数量为0时才写入
                if (fNumber == 0) {
                    val values = ContentValues()
                    values.put("fileNumber", number)
                    db!!.update("cache_video", values, "httpUrl = ?", arrayOf(url))
                }
            }
            cursor.close()
        }

        //更新当前缓存的数量
        fun updateLoadNumber(url : String): Int {
            // The counter is read, incremented in Kotlin and written back, and the new value is
            // returned. For example, a stored loadNumber of 4 becomes 5 and the method returns 5.
            val values = ContentValues()
            var oldNumber = 0

            val cursor = db!!.rawQuery("select loadNumber from cache_video where httpUrl = ?", arrayOf(url))
            if (cursor.moveToFirst()) {
                oldNumber =  cursor.getInt(0)

            }
            cursor.close()
            // When no row matches, oldNumber stays 0, the method returns 1, and the update changes
            // no rows.
            oldNumber++
            values.put("loadNumber", oldNumber)
            db!!.update("cache_video", values, "httpUrl = ? ", arrayOf(url))
            return oldNumber
        }

        //更新下载路径
        fun updateLoadPath(url : String,path: String){
            val values = ContentValues()
            values.put("pathUrl", path)
            db!!.update("cache_video", values, "httpUrl = ? ", arrayOf(url))
        }

        //判断是否下载完成
        fun selectVidLoad(url : String) : Boolean {
            // Completion means equal counters: fileNumber 12 with loadNumber 12 gives true, while
            // 12 with 11 gives false. A url with no row gives false.
            val cursor = db!!.rawQuery("select fileNumber,loadNumber from cache_video where httpUrl = ?", arrayOf(url))
            if (cursor.moveToFirst()) {
                val fNumber =  cursor.getInt(0)
                val lNumber = cursor.getInt(1)
                cursor.close()
                return fNumber == lNumber
            }
            else {
                cursor.close()
                return false
            }
        }

        //删除视频缓存
        fun deleteVidLoad(id:Int){
            // 删除一行
            // db.delete()方法有3个参数：参数1表示表名称；参数2表示删除的条件；参数3表示删除的条件所对应的参数
            db!!.delete("cache_video", "_id = ?", arrayOf(id.toString()))
        }

        //获取视频保存的路径
        fun selectVideoPath(url:String) : String{
            // Returns the stored pathUrl, which is vodUrl at insert time or the value set later by
            // updateLoadPath. An empty string means no row has this url.
            val cursor = db!!.rawQuery("select pathUrl from cache_video where httpUrl = ? ", arrayOf(url))
            return if (cursor.moveToFirst()) {
                val fNumber =  cursor.getString(0)

                cursor.close()
                fNumber
            }
            else {
                cursor.close()
                ""
            }
        }

        //新增漫画图片
        fun addComicImg(comic : ComicBean){
            // A mid or zid of 0 is treated as unset, and nothing is stored.
            if(comic.mid == 0||comic.zid == 0){
                return
            }
            // An image counts as a duplicate when book id, chapter id and page index all match, so
            // the same url on another page becomes a separate row.
            if (!isComicImg(comic)) {
                Logger.i("addComicImg","插入漫画图片")
                val values = ContentValues()
                values.put("bookId", comic.mid)
                values.put("chapterId", comic.zid)
                values.put("img_index", comic.read_page)
                values.put("url", comic.comicPic)
                // New images start at state 0; setComicImgState moves them to 1 when they finish
                // downloading.
                values.put("state", 0)
                Logger.i("addComicImg","漫画缓存插入记录" + db!!.insert("cache_comic_img", null, values))
            }
            else{
                Logger.i("addComicImg","漫画图片已经存在")
            }
        }

        //判断漫画图片是否存在
        private fun isComicImg(comic : ComicBean): Boolean {
            // The ids are spliced into the SQL text. SQLite compares the quoted values with the
            // integer columns through affinity.
            val cursor = db!!.rawQuery("select count(_id) from cache_comic_img where bookId = '" + comic.mid
                    + "' and chapterId = '"+ comic.zid + "' and img_index = " + comic.read_page, null)

            if (cursor.moveToFirst()) {
                val count: Int = cursor.getInt(0)
                cursor.close()
                //数据库数量正常
                return count > 0
            } else {
               return false
            }
        }

        //获取指定章节漫画缓存
        fun getComicImg(cid : Int) :ComicBean{
            // An empty list is created first, so callers always receive a non-null image list,
            // which stays empty when the chapter has no rows.
            val data = ComicBean()
            //再定义一个列表存储数据
            data.image = mutableListOf()
            // There is no ORDER BY or img_index in the select, so the url order is whatever SQLite
            // returns.
            val cursor = db!!.rawQuery("select url from cache_comic_img where chapterId = '" + cid + "'", null)
            while (cursor.moveToNext()){
                data.image?.add(cursor.getString(0))
            }
            cursor.close()
            Logger.i("getComicImg","漫画缓存返回${data}")
            return data
        }

       //修改漫画图片缓存状态
        fun setComicImgState(url : String){

            val values = ContentValues()
            values.put("state", 1)
            // The "state = 0" condition makes a repeat call for an already finished url update
            // zero rows, and up logs that count.
            val up = db!!.update(
                "cache_comic_img",
                values,
                "url = ? and state = 0",
                arrayOf(url)
            )
            Logger.i("setComicImgState","修改状态:$up")
            //查询当前漫画章节号
            val cursor = db!!.rawQuery("select chapterId from cache_comic_img where url = ?", arrayOf(url))
            if (cursor.moveToFirst()) {
                val chapterId = cursor.getInt(0)
                // The query pairs the chapter's expected image count with the number of its
                // state-1 images and returns 1 only when they are equal. With chapter_num 20 and
                // 19 finished images it returns 0; the 20th image makes it 1.
                val cursor_two = db!!.rawQuery("select count(*) from (select _id,chapter_num from cache_chapter where _id = '"+ chapterId + "') as cha,(select count(_id) as img_num from cache_comic_img where chapterId = '"+ chapterId + "' and state = 1 ) as c_img where cha.chapter_num = c_img.img_num",null)
                if (cursor_two.moveToFirst()) {
                    val counts: Int = cursor_two.getInt(0)
                    //数据库数量正常

                    if (counts > 0 ) {
                        Logger.i("setComicImgState","章节查询状态"+cursor_two.getInt(0))
                        Logger.i("setComicImgState","修改章节ID ${chapterId}")
                        val values = ContentValues()
                        values.put("c_state", 1)
                        // The "c_state = 0" condition marks the chapter finished once; later calls
                        // update zero rows.
                        val s = db!!.update(
                            "cache_chapter",
                            values,
                            "_id = '" + chapterId  +"' and c_state = 0",
                            null
                        )
                        Logger.i("setComicImgState","修改章节结果 ${s}")
                    }
                    cursor_two.close()
                }

            }
            cursor.close()
        }

        //更新漫画章节状态和图片数量
        fun updateComicChapterState(id: Int,num : String){
            Logger.i("updateComicChapterState","修改章节数量参数${id} -- ${num}")
            // num arrives as text, but chapter_num has integer affinity, so numeric text such as
            // "20" is stored as the integer 20 and compares equal to the image count in
            // setComicImgState.
            db!!.execSQL("UPDATE cache_chapter SET chapter_num=? WHERE _id= ?", arrayOf<Any?>(num, id))
            Logger.i("updateComicChapterState","修改结果：$Unit")
        }

        //获取图片缓存大小
        fun getImg(url : String = "") : ComicImgBean?{
            var imgData : ComicImgBean? = null
            val cursor : Cursor
            // An empty url means no filter, so the size comes from any row in the table.
            if(url == ""){
                cursor = db!!.rawQuery("select * from comic_read_img",null)
            }
            else{
                cursor = db!!.rawQuery("select * from comic_read_img where imgUrl = ?", arrayOf(url))
            }
            // moveToLast takes the last row the query returns. With several rows for one url, that
            // row wins. No rows gives null.
            if (cursor.moveToLast()) {
                // Positions 2 and 3 are width and height from the comic_read_img create statement.
                imgData = ComicImgBean(cursor.getInt(2),cursor.getInt(3))
            }
            cursor.close()
            return imgData
        }

        //添加图片大小数据
        fun setImgData(url : String,w :Int,h : Int){
            try {
                val values = ContentValues()
                values.put("imgUrl", url)
                values.put("width", w)
                values.put("height", h)
                // Rows are inserted without a duplicate check, so one url can collect several size
                // rows; getImg then uses the last one returned.
                db!!.insert("comic_read_img", null, values)
            }
            catch (e : Exception){
                println("保存图片大小失败")
            }
        }

        /**
         * The handle is null until init runs and is then shared by every method in this object.
         */
        private var db : SQLiteDatabase?=null


        //新增搜索记录
        fun addSeekRecord(name: String, type: String) {
                // Deleting the same name and type first, then inserting, gives a repeated term a
                // new, higher _id, which moves it to the front of selectRecordByType's descending
                // order. Searching "a", "b", "a" therefore lists "a" and then "b".
                db!!.delete("seek_record", "name = ? and type = ?", arrayOf(name, type))
                val values = ContentValues()
                values.put("name", name)
                values.put("type", type)
                db!!.insert("seek_record", null, values)

        }

        //查询搜索记录
        fun selectRecordByType(type: String): ArrayList<String> {
            // An empty type returns an empty list without querying.
            val seekIsBot = ArrayList<String>()
            if (type != "") {
                val cursor: Cursor =
                    db!!.rawQuery("select name,_id from seek_record where type = ? order by _id desc",
                        arrayOf(type))
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        seekIsBot.add(cursor.getString(0))
                    }
                }
                cursor.close()
            } else {
                Logger.i(TAG, "查询类型为空")
            }

            return seekIsBot
        }

        //删除搜索记录
        fun deleteRecordByType(type: String) {
            // Removes all saved search terms of one type.
            db!!.delete("seek_record", "type = ?", arrayOf(type))
        }

        //查询阅读记录
        fun selectReadHistory(type : String) : MutableList<BookBean> {
            // An empty type leaves cursor null, and the method returns an empty list.
            var cursor : Cursor?= null
            if (type != "") {
                // b_type is an integer column, and the string argument is compared through
                // affinity. addTime is written only on insert, so the order follows when each book
                // first entered the history.
                cursor  = db!!.rawQuery("select * from read_history where b_type = ? order by addTime desc", arrayOf(type))
            }

            val data = mutableListOf<BookBean>()
            if(cursor != null){

                println("查询结果数量 "+cursor.count)
                while (cursor.moveToNext()) {
                    val item = BookBean()
                    // The positions match the shared bookshelf/read_history layout listed at the
                    // create statement.
                    item.id = cursor.getLong(0)
                    item.web_id = cursor.getInt(1)
                    item.book_read_type = cursor.getInt(2)
                    item.name = cursor.getString(3)
                    item.book_img = cursor.getString(4)
                    item.new_chapter = cursor.getString(5)
                    item.chapter_list_url= cursor.getString(6)
                    item.chapter_index = cursor.getInt(8)
                    item.page_index = cursor.getInt(9)
                    Logger.i("dataUtils","添加时间 "+cursor.getLong(10))
                    data.add(item)
                }

                cursor.close()
            }
            return data
        }

        //新增阅读记录
        fun addReadHistory(book : BookBean){
            // An existing entry is found by title and site id; its chapter name, chapter index and
            // page index are updated in place, while cover, list url and addTime keep their
            // inserted values.
            if(isReadHistory2(book.name,book.web_id)){
               db!!.execSQL("UPDATE read_history SET c_name = ?,c_index = ?, page_index = ? where web_id = ? and b_name = ? and b_type = ?",
                   arrayOf<Any?>(book.new_chapter, book.chapter_index, book.page_index, book.web_id, book.name, book.book_read_type))
                Logger.i("sqlDataaddReadHistory","$Unit")
            }else{
                val values = ContentValues()
                values.put("web_id", book.web_id)
                values.put("b_type", book.book_read_type)
                values.put("b_name", book.name)
                values.put("b_img", book.book_img)
                values.put("c_name", book.new_chapter)
                values.put("c_index", book.chapter_index)
                values.put("c_list_url", book.chapter_list_url)
                values.put("page_index", book.page_index)
                values.put("addTime", Date().time)

                db!!.insert("read_history",null,values)
            }

        }

        //查询是否存在阅读记录
        private fun isReadHistory(name : String) : Boolean{
            // Counts history rows by title alone, across every site and type.
            var count = 0
            val cursor = db!!.rawQuery("select count(_id) from read_history where b_name = ? ", arrayOf(name))
            if(cursor.count>0 && cursor.moveToFirst()){
                count = cursor.getInt(0)
            }
            cursor.close()

            return count>0
        }

        //根据网站ID查询阅读记录
        private fun isReadHistory2(name : String,id : Int) : Boolean{
            // Narrows the title match to one site id, which is the check addReadHistory uses.
            var count = 0
            val cursor = db!!.rawQuery("select count(_id) from read_history where b_name = ? and web_id = ? ", arrayOf(name, id.toString()))
            if(cursor.count>0 && cursor.moveToFirst()){
                count = cursor.getInt(0)
            }
            cursor.close()

            return count>0
        }

        //根据书名和网站ID查询阅读记录
        private fun isReadHistorychapter(name : String,id : Int) : Boolean{
            // Runs the same title and site id count as isReadHistory2.
            var count = 0
            val cursor = db!!.rawQuery("select count(_id) from read_history where b_name = ? and web_id = ? ", arrayOf(name, id.toString()))
            if(cursor.count>0 && cursor.moveToFirst()){
                count = cursor.getInt(0)
            }
            cursor.close()

            return count>0
        }

        //删除阅读记录
        fun delReadHistory(type : Int){
            // Removes every history entry of one type, such as all comics or all novels.
            db!!.delete("read_history", "b_type = ?", arrayOf(type.toString()))
        }

//        ******************* 下面的属于搜索列表相关操作 ***********************
        //新增搜索记录
        fun addSearchRecord(data: BookBean,search_name : String) : Int{
            // A search result is identified by search term, type, title and site id. The method
            // returns the new row id after an insert and 0 after an update, after no change, or on
            // any exception.
            try{
                if (!selectSearchIsBotByName(data, search_name)) {
                    //定义一个临时存放数据的类，用来整合插入操作的数据
                    val values = ContentValues()
                    values.put("search_name", search_name)
                    values.put("web_id", data.web_id)
                    values.put("web_name", data.book_source)
                    values.put("b_name", data.name)
                    values.put("b_type", data.book_read_type)
                    values.put("new_name", data.new_chapter)
                    values.put("img_url", data.book_img)
                    values.put("author", data.author)
                    values.put("details", data.describe)
                    values.put("b_state", data.book_state)
                    values.put("classify", data.classify)
                    //插入操作insert()
                    val id = db!!.insert("search_record", null, values)
                    Logger.i("search_record","缓存插入ID $id")
                    // insert returns -1 on failure, so this cast can also return -1.
                    return id.toInt()
                }else{
                    // An existing row is rewritten only when its stored latest chapter differs
                    // from data.new_chapter; then the latest chapter and description are replaced.
                    if (!selectSearchIsNewChapter(data, search_name)){

                        db!!.execSQL("UPDATE search_record SET new_name=? , details=? WHERE search_name = ? and b_name = ? and web_id = ?",
                            arrayOf<Any?>(data.new_chapter, data.describe, search_name, data.name, data.web_id))
                        Logger.i("search_record","修改结果："+ Unit)

                    }
                }
            }catch (e : Exception ){
                println("新增搜索记录失败")
            }
            return 0
        }

        //判断是否存在缓存
        private fun selectSearchIsBotByName(data: BookBean,search_name: String): Boolean {
            // Any exception here yields false, which sends addSearchRecord down the insert path.
            try {
                val cursor: Cursor
                cursor = db!!.rawQuery(
                    "select count(_id) from search_record where search_name = ? and b_type = ? and b_name = ? and web_id = ?",
                    arrayOf(search_name, data.book_read_type.toString(), data.name, data.web_id.toString())
                )

                if (cursor != null && cursor.count > 0) {

                    if (cursor.moveToFirst()) {
                        var s = cursor.getInt(0)
                        cursor.close()
                        return s > 0
                    }
                }
            }
            catch (e:Exception){
                return false
            }
            return false
        }

        //判断漫画是否更新，如果最新章节有变则返回false
        fun selectSearchIsNewChapter(data: BookBean, search_name: String): Boolean {
            // Returns true when the stored row already has the same latest chapter name, meaning
            // nothing has changed since the last search.
            try {
                val cursor: Cursor
                cursor = db!!.rawQuery(
                    "select count(_id) from search_record where search_name = ? and b_name = ? and b_type = ? and new_name = ? and web_id = ?",
                    arrayOf(search_name, data.name, data.book_read_type.toString(), data.new_chapter, data.web_id.toString())
                )

                if (cursor != null && cursor.count > 0) {

                    if (cursor.moveToFirst()) {
                        var s = cursor.getInt(0)
                        cursor.close()
                        return s > 0
                    }
                }
            }
            catch (e : Exception){
                return false
            }
            return false
        }

        //通过名字把该条信息提取出来
        fun selectSearchByName(
            name: String,
            web_id: Int,
            type: Int
        ): List<BookBean> {
            // Rows are matched by the search term typed in, not by title. Fields are copied from
            // positions 2 to 11; _id, search_name and b_type are not copied into the bean.
            val cursor: Cursor = db!!.rawQuery(
                "select * from search_record where search_name = ?  and web_id = ? and b_type = ?",
                arrayOf(name, web_id.toString(), type.toString())
            )
            val search_source = mutableListOf<BookBean>()
            if (cursor.count > 0) {
                while (cursor.moveToNext()) {
                    val res = BookBean()
                    res.web_id = cursor.getInt(2)
                    res.book_source = cursor.getString(3)
                    res.name = cursor.getString(5)
                    res.new_chapter = cursor.getString(6)
                    res.book_img = cursor.getString(7)
                    res.author = cursor.getString(8)
                    res.describe = cursor.getString(9)
                    res.book_state = cursor.getString(10)
                    res.classify = cursor.getString(11)

                    search_source.add(res)
                }
            }
            cursor.close()
            return search_source
        }

        fun selectSourceListByName(
            name: String,
            web_id: Int,
            type: Int
        ): List<BookBean> {
            // Rows are matched by book title. book_state and classify are not copied, so they keep
            // the bean's defaults.
            val cursor: Cursor = db!!.rawQuery(
                "select * from search_record where b_name = ?  and web_id = ? and b_type = ?",
                arrayOf(name, web_id.toString(), type.toString())
            )
            val search_source = mutableListOf<BookBean>()
            if (cursor.count > 0) {
                while (cursor.moveToNext()) {
                    val res = BookBean()
                    res.web_id = cursor.getInt(2)
                    res.book_source = cursor.getString(3)
                    res.name = cursor.getString(5)
                    res.new_chapter = cursor.getString(6)
                    res.book_img = cursor.getString(7)
                    res.author = cursor.getString(8)
                    res.describe = cursor.getString(9)

                    search_source.add(res)
                }
            }
            cursor.close()

            return search_source
        }

//        ***************** 下面和章节缓存有关 ***************************

        //添加缓存到数据库
        fun addCacheBook(book: BookBean): Int {
            // An existing cached book is detected by site url and title. The method returns the
            // new row id, or 0 when the book is already cached or an exception occurs.
            if(!selectCacheByUrl(book)){
                try{
                    // add_time is stored as text in the form "yyyy-MM-dd HH:mm", built with the
                    // default locale.
                    val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm")
                    val curDate = formatter.format(Date().time)

                    val values = ContentValues()
                    values.put("web_name", book.web_url)
                    values.put("web_id", book.web_id)
                    values.put("cache_type", book.book_read_type)
                    values.put("name", book.name)
                    values.put("img_url", book.book_img)
                    values.put("add_time", curDate)
                    val id = db!!.insert("cache_book", null, values)
                    Logger.i("addCacheBook","缓存插入ID ${id}")
                    return id.toInt()

                }catch (e : Exception ){
                    println("新增缓存失败")
                }

            }
            return 0
        }

        //删除缓存
        fun deleteCacheBook(id :Int) : Boolean {
            try {
                //如果删除数据失败，返回结果是0
                val deleteBook = db!!.delete("cache_book", "_id = ?", arrayOf(id.toString()))
                val deleteChapter =
                    db!!.delete("cache_chapter", "cache_id = ?", arrayOf(id.toString()))
                db!!.delete("cache_comic_img", "bookId = ?", arrayOf(id.toString()))
                // Returns true only when the book row and at least one chapter row were deleted. A
                // book with no chapter rows reports false even though its row is gone, and the
                // number of deleted images does not affect the result.
                return deleteBook > 0 && deleteChapter > 0
            }catch (e : Exception ){
                Logger.i("sqlDataUtils","删除缓存异常")
            }
            return false




        }

        //查询小说缓存目录
        fun selectAllCacheBook(type : Int): MutableList<BookBean> {
            println("cache_book查询类型type-------------${type}")
            // Position 1 is web_name, which holds the web_url that addCacheBook stored, so it is
            // copied back into web_url.
            val cursor: Cursor = db!!.rawQuery("select * from cache_book where cache_type = '" + type + "'", null)
            println("cache_book查询类型cursor-------------${cursor}")
            val ChapterCache = mutableListOf<BookBean>()
            while (cursor.moveToNext()) {
                Logger.i("cache_book","_id: ${cursor.getInt(0)}" +
                        "   网址：${cursor.getString(1)}  网站ID：${cursor.getInt(2)}  类型： ${cursor.getString(3)}  书名字：" +
                        " ${cursor.getString(4)}  封面地址：" +
                        " ${cursor.getString(5)}")
                val res = BookBean()
                res.id = cursor.getLong(0)
                res.web_url = cursor.getString(1)
                res.web_id = cursor.getInt(2)
                res.book_read_type = cursor.getInt(3)
                res.name = cursor.getString(4)
                res.book_img = cursor.getString(5)
                ChapterCache.add(res)
            }
            cursor.close()
            return ChapterCache
        }

        //判断是否已经存在缓存
        fun selectCacheByUrl(book: BookBean): Boolean {
            // The count is keyed on web_name and name, the same fields addCacheBook writes.
            val cursor: Cursor = db!!.rawQuery("select count(_id) from cache_book where web_name = ? and name = ? ",
                arrayOf(book.web_url, book.name))
            if (cursor.moveToFirst()) {
                val count: Int = cursor.getInt(0)
                cursor.close()
                //数据库数量正常
                return count > 0
            } else {
                return false

            }
        }

        //判断章节是否缓存
        fun selectChapterCache(book : ChapterCacheBean): Boolean{
            try{
                // A chapter is identified by its book's cache id and its index. An exception
                // yields false, which lets addCacheList try an insert.
                var cursor: Cursor = db!!.rawQuery("select count(_id) from cache_chapter where cache_id = '" + book.b_id +
                        "' and c_index = '"+ book.c_index + "' ",null)
                if (cursor.count>0 && cursor.moveToFirst()) {
                    var s = cursor.getInt(0)
                    cursor.close()
                    return s > 0
                }
            }catch (e:Exception){
                return false
            }
            return false
        }

        // 根据小说名字查询缓存
        fun selectCacheByName(
            name: String,
            type: Int = 1
        ): BookBean {
            // Only the first matching row is used; when none matches, a fresh BookBean with its
            // default values is returned.
            val cursor: Cursor = db!!.rawQuery(
                "select _id,web_id from cache_book where name = ? and cache_type = ?",
                arrayOf(name, type.toString())
            )

            var bookcache = BookBean()
            if (cursor.count > 0 && cursor.moveToFirst()) {
                bookcache.id = cursor.getLong(0)
                bookcache.web_id = cursor.getInt(1)
                cursor.close()
            }
            return bookcache
        }

        fun selectCacheByName2(
            name: String,
            type: Int = 1,
            webid: Int = 1
        ): BookBean {
            // Adds the site id to the match, so the same title cached from two sites resolves to
            // the row for webid.
            val cursor: Cursor = db!!.rawQuery(
                "select _id,web_id from cache_book where name = ? and cache_type = ?  and web_id = ?",
                arrayOf(name, type.toString(), webid.toString())
            )

            var bookcache = BookBean()
            if (cursor.count > 0 && cursor.moveToFirst()) {
                bookcache.id = cursor.getLong(0)
                bookcache.web_id = cursor.getInt(1)
                cursor.close()
            }
            return bookcache
        }

        //添加章节缓存
        fun addCacheList(book : ChapterCacheBean): Long {
            // New chapters start with empty text, c_state 0 and chapter_num 0. The method returns
            // the new row id, or -1 when the book id and index already exist.
            if(!selectChapterCache(book)){
                val values = ContentValues()
                values.put("cache_id", book.b_id)
                values.put("c_url", book.url)
                values.put("c_name", book.c_name)
                values.put("c_index", book.c_index)
                values.put("c_text", "")
                values.put("c_state", 0)
                values.put("chapter_num", 0)
                val result = db!!.insert("cache_chapter", null, values)
                // insert signals failure with -1; in that case the update sets c_url on the
                // chapter rows of this cache_id, and the -1 is still returned.
                if(result < 0){
                    db!!.execSQL("UPDATE cache_chapter SET c_url=? WHERE cache_id=?", arrayOf<Any?>(book.url, book.b_id))
                    Logger.i("addCacheList update","插入结果" + Unit)
                }
                return result
            }
            return -1
        }

        //查询章节所有缓存
        fun selectChapterCacheList(id:Int):MutableList<Chapter>{
            // c_text and chapter_num are not copied, so the list carries chapter metadata and
            // download state only.
            var cursor: Cursor = db!!.rawQuery("select * from cache_chapter where cache_id = '" + id + "' ",null)
            Logger.i("selectChapterCacheList",cursor.count.toString())
            val ChapterCache = mutableListOf<Chapter>()
            while (cursor.moveToNext()){
                val res = Chapter()
                res.id = cursor.getLong(0)
                res.bid = cursor.getInt(1)
                res.chapter_url = cursor.getString(2)
                res.name = cursor.getString(3)
                res.chapter_index = cursor.getInt(4)
                res.c_state = cursor.getInt(7)
                ChapterCache.add(res)
            }
            cursor.close()
            return ChapterCache
        }

        //查询目录缓存状态
        fun selectChapterCacheCatalog(id:Int):MutableList<Chapter>{
            // Selects only id, name and state, so chapter bodies are never loaded for the catalog
            // view.
            val cursor: Cursor = db!!.rawQuery("select _id,c_name,c_state from cache_chapter where cache_id = '" + id + "' ",null)
            Logger.i("selectChapterCacheList",cursor.count.toString())
            val ChapterCache = mutableListOf<Chapter>()
            while (cursor.moveToNext()){
                val res = Chapter()
                res.id = cursor.getLong(0)
                res.name = cursor.getString(1)
                res.c_state = cursor.getInt(2)
                ChapterCache.add(res)
            }
            cursor.close()
            return ChapterCache
        }

        //查询所有章节
        fun selectAllChapterList():List<ChapterCacheBean>{
            // This reads every chapter of every book, c_text included, so the result holds all
            // cached chapter bodies in memory at once.
            val cursor: Cursor = db!!.rawQuery("select * from cache_chapter ",null)
            Logger.i("selectChapterCacheList",cursor.count.toString())
            val ChapterCache = mutableListOf<ChapterCacheBean>()
            while (cursor.moveToNext()){
                val res = ChapterCacheBean()
                res.id = cursor.getLong(0)
                res.b_id = cursor.getInt(1)
                res.url = cursor.getString(2)
                res.c_name = cursor.getString(3)
                res.c_index = cursor.getInt(4)
                res.c_state = cursor.getInt(7)
                res.c_text = cursor.getString(5)
                ChapterCache.add(res)
            }
            cursor.close()
            return ChapterCache
        }

        //查询章节内容
        fun selectChapterCache(name:String, index:Int):String{
            // The chapter is found through the book's name and the chapter index. If two cached
            // books share a name, the first row returned supplies the text, and an empty string
            // means no match.
            val cursor: Cursor = db!!.rawQuery(
                "select cache_chapter.c_text from cache_chapter,cache_book where  cache_book.name = ? and cache_chapter.c_index = ? and cache_chapter.cache_id = cache_book._id",
                arrayOf(name, index.toString()))
            Logger.i("selectChapterCache",cursor.count.toString())
            return if(cursor.count>0){
                cursor.moveToFirst()
                Logger.i("selectChapterCache","内容查询结果：" + cursor.getString(0))
                val text = cursor.getString(0)
                cursor.close()
                text
            } else{
                cursor.close()
                ""
            }
        }

        //查询章节下载状态
        fun selectCacheState(id: Int, type : Int = 0) :Int{
            // The row matches only when its c_state equals type, so the result is either type or
            // 0. With type 1, a finished chapter gives 1 and a pending one gives 0. With the
            // default type 0, the result is 0 either way.
            var cursor: Cursor = db!!.rawQuery("select c_state from cache_chapter where _id = '" + id +
                    "' and c_state = '"+ type + "' ",null)
            if (cursor.moveToFirst()) {
                var s = cursor.getInt(0)
                cursor.close()
                return s
            }
            return 0
        }

        //查询目录已缓存章节数量
        fun selectCacheChapterNum(id:Int): Int {
            // count() always returns one row, so the result is the number of chapters of this book
            // whose c_state is 1.
            val cursor: Cursor = db!!.rawQuery(
                "select count(_id) from cache_chapter where cache_id = '" + id +
                        "' and c_state = 1", null)
            if (cursor.moveToFirst()) {
                var s = cursor.getInt(0)
                cursor.close()
                return s
            }
            else{
                var s = cursor.getInt(0)
                cursor.close()
            }
            return 0
        }

        //更新缓存状态
        fun updateChapterCache(id: Int,text : String) :Boolean{
            // Stores the body and marks the chapter finished in one statement. The read-back below
            // only feeds the log, and the method returns false in every case.
            db!!.execSQL("UPDATE cache_chapter SET c_text=? , c_state = 1 WHERE _id=?", arrayOf<Any?>(text, id))
            Logger.i("updateChapterCache","修改结果：" + Unit    )
            val cursor: Cursor = db!!.rawQuery("select c_text,c_state from cache_chapter where _id='" + id + "' ", null)
            if (cursor.moveToFirst()) {
                Logger.i("updateChapterCache","  内容：${cursor.getString(0)}" +
                        "  状态： ${cursor.getInt(1)}")
                cursor.close()
            }
            return false
        }


//        *****************下面和书签有关 ********************************

        //添加书签
        fun addBookmark(data : BookBean):Boolean{
            // A bookmark is identified by site url, title and chapter index. The method returns
            // true only when a new row was inserted.
            if(!selectBookmarkByName(data)){
                try{
                    // This pattern places two spaces between date and time, unlike addCacheBook's
                    // pattern.
                    val formatter = SimpleDateFormat("yyyy-MM-dd  HH:mm") // 使用的一种常用时间日期格式
                    val curDate = formatter.format(Date().time) //获取当前时间并放在curDate中
                    val values = ContentValues()
                    values.put("web_url", data.web_url)
                    values.put("b_name", data.name)
                    values.put("c_name", data.new_chapter)
                    values.put("c_index", data.chapter_index)
                    values.put("add_time", curDate)
                    db!!.insert("bookmark", null, values)
                    return true
                }
                catch (e : Exception ){
                    println("保存书签失败")
                }
            }

            return false
        }

        fun selectAllBookmark(data : BookBean) : List<Chapter>{
            // Every bookmark for one book on one site is returned. In each Chapter, name holds the
            // chapter name, chapter_index holds the index, and end_time holds add_time.
            var cursor: Cursor = db!!.rawQuery("select * from bookmark where web_url = ? and b_name = ?",
                arrayOf(data.web_url, data.name))
            Logger.i("selectAllBookmark",cursor.count.toString())
            val bookmark = mutableListOf<Chapter>()
                while (cursor.moveToNext()){
                    Logger.i("result_all","_id: ${cursor.getInt(0)}" +
                            "   地址：${cursor.getString(1)}  名字： ${cursor.getString(2)}  章节名字： ${cursor.getString(3)}  " +
                            "章节下标： ${cursor.getInt(4)}  添加时间： ${cursor.getString(5)}")
                    val res = Chapter()
                    res.id = cursor.getLong(0)
                    res.name = cursor.getString(3)
                    res.chapter_index = cursor.getInt(4)
                    res.end_time = cursor.getString(5)
                    bookmark.add(res)
                }
            cursor.close()
            return bookmark
        }

        // 根据书名查询书签
        fun selectBookmarkByName(data: BookBean
        ): Boolean {

            Logger.i("selectBookmarkByName","请求判断参数：${data.web_url}  -- ${data.name}" +
                    "   --- ${data.chapter_index}")
            // Despite the name, the chapter index is part of the match, so this checks for one
            // specific bookmark.
            val cursor: Cursor = db!!.rawQuery(
                "select * from bookmark where web_url = ? and b_name = ? and c_index = ?",
                arrayOf(data.web_url, data.name, data.chapter_index.toString()))
            val exists = cursor.count > 0
            cursor.close()
            return exists
        }

        //删除书签
        fun deleteBookmark(id:Int):Boolean{
            try{
                // Returns true whether or not a row matched; false appears only when delete
                // throws.
                db!!.delete("bookmark", "_id = ?", arrayOf(id.toString()))

            }catch (e : Exception){
                return false
            }
            return true
        }

        //删除书签
        fun deleteBookmark(data: BookBean) :Boolean{
            try{
                // Deletes by the same three fields addBookmark used as its duplicate key. The
                // method returns true even when count is 0.
                val values = arrayOf(data.web_url,data.name,data.chapter_index.toString())
                val count = db!!.delete("bookmark", "web_url = ? and b_name = ? and c_index = ?", values)
                Logger.i("sqlData","删除状态：$count" )
                return true
            }
            catch (e : Exception){
                return false
            }
        }


        //        添加网站到数据库
        fun addWebsite(data: WebSiteBean) : Int {
            // A url already in website_table is not inserted again. The method returns 1 after an
            // insert and 0 for a duplicate or an exception.
            var num = selectWebsiteNum((data.web_url))
            if(num == 0){
                try{
                    val values = ContentValues()
                    values.put("url", data.web_url)
                    values.put("name", data.web_name)
                    values.put("w_state", data.web_state)
                    db!!.insert("website_table", null, values)
                    return 1
                }
                catch (e : Exception ){
                    println("保存书库失败")
                }
            }

            return 0
        }

        //更新网站状态
        fun updateWebsite(data: WebSiteBean){
            Logger.i("update_data","修改状态：${data.web_state}")

            // Changes the state of every row with this url; no row matches when the site was never
            // added.
            db!!.execSQL("UPDATE website_table SET w_state=? WHERE url=?", arrayOf<Any?>(data.web_state, data.web_url))

        }

        //查询已经添加的网站的状态
        fun selectWebsite(url: String) : Int{
            // Returns the w_state at position 3, 0 for an empty url, and -1 when the url is not in
            // the table, so callers can tell an unknown site from one whose state is 0 only by the
            // -1.
            if(url != ""){
                val cursor: Cursor = db!!.rawQuery("select * from website_table where url = ?", arrayOf(url))
                if (cursor.moveToFirst()) {
                    val s = cursor.getInt(3)
                    cursor.close()
                    return s
                }else
                    cursor.close()
            }else  return 0

            return -1
        }

        //查询重复的网址
        private fun selectWebsiteNum(url: String):Int{
            // The cursor's row count is used directly as the number of rows with this url.
            val cursor: Cursor = db!!.rawQuery("select * from website_table where url = ?", arrayOf(url))
           val s = cursor.count
            cursor.close()
            return s
        }

        //查询网站
        fun selectAllWebsite(){
            // Only writes each website row to the log and returns nothing.
            val cursor: Cursor = db!!.rawQuery("select * from website_table ",null)
            Logger.i("result_all",cursor.count.toString())
            while (cursor.moveToNext()){
                Logger.i("result_all","_id: ${cursor.getInt(0)}" +
                        "   地址：${cursor.getString(1)}  名字： ${cursor.getString(2)}  状态： ${cursor.getInt(3)}" )
            }
            cursor.close()

        }

//        ****************以下代码为书架相关操作******************

        fun updateShelf(book : BookBean){
            // addTime is refreshed to now, so the updated book moves to the front of selectShelf's
            // newest-first order.
            db!!.execSQL("UPDATE bookshelf SET  c_name=? ,  c_index = ? ,   page_index = ?,  addTime = ? " +
                    "WHERE b_name=? and b_type = ? and web_id=? ",
                arrayOf<Any?>(book.new_chapter, book.chapter_index, book.page_index, Date().time,
                    book.name, book.book_read_type, book.web_id))
            Logger.i("sqlData","$Unit")
        }

        fun updateShelfById(book: BookBean){
            // The match uses title and site id, and web_id is written back unchanged. page_index
            // is reset to 0 while addTime keeps its value.
            db!!.execSQL("UPDATE bookshelf SET c_name=?,c_index=?,web_id = ?, c_list_url = ?,page_index = '0' " +
                    "WHERE b_name=? and web_id=? ",
                arrayOf<Any?>(book.new_chapter, book.chapter_index, book.web_id, book.chapter_list_url,
                    book.name, book.web_id))
        }

        //从数据库获取书架列表
        fun selectShelf(type : String): List<BookBean>?{
            // An empty type returns null, while a valid type with no rows returns an empty list,
            // so callers must handle both.
            var cursor : Cursor?= null
            if (type != "") {
                cursor  = db!!.rawQuery("select * from bookshelf where b_type = ? order by addTime desc", arrayOf(type))
            }
            val bookArray = mutableListOf<BookBean>()
            if(cursor != null){
                println("查询结果数量 "+cursor.count)
                //让指针向后移动，如果有记录就执行循环
                while (cursor.moveToNext()) {
                    val item = BookBean()
                    // Reads all eleven columns by the bookshelf positions; addTime at 10 goes only
                    // to the log.
                    item.id = cursor.getLong(0)
                    item.web_id = cursor.getInt(1)
                    item.book_read_type = cursor.getInt(2)
                    item.name = cursor.getString(3)
                    item.book_img = cursor.getString(4)
                    item.new_chapter = cursor.getString(5)
                    item.chapter_list_url= cursor.getString(6)
                    item.web_add_url = cursor.getString(7)
                    item.chapter_index = cursor.getInt(8)
                    item.page_index = cursor.getInt(9)
                    Logger.i("dataUtils","添加时间 "+cursor.getLong(10))
                    bookArray.add(item)
                }

                cursor.close()
                return bookArray
            }
            return null
        }

        //查询书架是否已有该书
        fun selectBookIsNot(name : String,type: Int): Boolean{
            // Despite the name, this returns true when the book is already on the shelf for that
            // type, on any site.
            val cursor : Cursor

            cursor  = db!!.rawQuery("select * from bookshelf where b_name = ? and b_type = ?", arrayOf(name, type.toString()))

            val x = cursor.count > 0
            cursor.close()
            return x
        }
        /**
         * Adds the site id to the match; addShelf uses this version.
         */
        fun selectBookIsNot2(name : String,type: Int,webid:Int): Boolean{
            val cursor : Cursor

            cursor  = db!!.rawQuery("select * from bookshelf where b_name = ? and b_type = ? and web_id = ?",
                arrayOf(name, type.toString(), webid.toString()))

            val x = cursor.count > 0
            cursor.close()
            return x
        }



        /**
         * Returns 1 after inserting a new shelf entry. An existing entry is refreshed through
         * updateShelf, and 0 is returned for that case and for an exception.
         */
        fun addShelf(book : BookBean):Int{
            if(!selectBookIsNot2(book.name,book.book_read_type,book.web_id)){
                try{
                    val values = ContentValues()
                    values.put("web_id", book.web_id)
                    values.put("b_type", book.book_read_type)
                    values.put("b_name", book.name)
                    values.put("b_img", book.book_img)
                    values.put("c_name", book.new_chapter)
                    values.put("c_index", book.chapter_index)
                    values.put("c_list_url", book.chapter_list_url)
                    values.put("c_add_url", book.web_add_url)
                    values.put("page_index", book.page_index)
                    values.put("addTime", Date().time)
                    db!!.insert("bookshelf", null, values)
                    return 1
                }
                catch (e : Exception ){
                    println("保存书库失败")
                }
            }else{
                updateShelf(book)
            }

            return 0
        }

        //从书架删除书籍
        fun deleteShelf(name:String, type : String): Int{
            // Removes the book under that title and type on every site. The method returns 1 even
            // when no row matched, and 0 only when delete throws.
            try {
                db!!.delete("bookshelf","b_name = ? and b_type = ?",arrayOf(name,type))
            }
            catch (e : Exception){
                Logger.i("deleteShelf","书架删除异常${e}")
                return  0
            }
            return 1
        }
    }
}
