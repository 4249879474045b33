/*
 * Holds one picture's id, thumbnail path, full image path and selected flag, which starts false.
 */
package com.rennemex.merchantedition.kdbib.mobile.utils.copyWxaddImg;

import java.io.Serializable;

/**
 * 
 *  类说明  图片的展示实体类
 *
 */
public class ImageItem implements Serializable {
    public String imageId;
    public String thumbnailPath;
    public String imagePath;  //缩略图和照片的地址
    public boolean isSelected = false;

    
}
