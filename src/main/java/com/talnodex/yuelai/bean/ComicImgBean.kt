package com.talnodex.yuelai.bean

/**
 * 漫画图片尺寸(comic_read_img 表)。
 */
class ComicImgBean(var width: Int, var height: Int)
