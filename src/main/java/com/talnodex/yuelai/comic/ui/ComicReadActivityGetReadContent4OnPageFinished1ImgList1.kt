package com.talnodex.yuelai.comic.ui

import com.google.gson.reflect.TypeToken

class ComicReadActivityGetReadContent4OnPageFinished1ImgList1 : TypeToken<List<String>>()
