/*
 * Converts bitmaps into matrices of 0 and 1 and back again. img2Byte marks inked pixels and crops
 * the matrix to their bounding box. It then hands the result to sizeCompress, which rescales it to
 * about MAX_PIX cells using the factor from getNearestMulti. writeBytesToPng and writeBytesToBmp
 * draw such a matrix as black dots on white, with one bitmap row per matrix row.
 */
package com.rennemex.kdbib.mobile.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.rennemex.kdbib.A;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;

public class Compressor {

	public static final int MAX_PIX = 12800;// 压缩后点阵的最大像素数
	/**
	 * 
	 * @param bytes
	 * @param out
	 * @return 1,文件保存 2,返回当前签名压缩后的字节数组
	 */
	public static byte[] writeBytesToPng(byte bytes[][], FileOutputStream out) {

		int bCols = bytes.length;// 行
		int wCols = bytes[0].length;// 列

		// Width is the column count and height is the row count, so matrix row x is drawn at
		// bitmap row x, hence setPixel(y, x).
		Bitmap bm = Bitmap.createBitmap(bytes[0].length, bytes.length, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < bCols; x++) {
			for (int y = 0; y < wCols; y++) {
				if ( bytes[x][y] != 0 ) {
					bm.setPixel(y, x,  Color.BLACK);
				} else {
					bm.setPixel(y, x,  Color.WHITE);
				}
			}
		}

		byte[] bmBytes = null;
		try {
			if (null != out) {
				// The PNG is written to the file and that stream is closed here. The bitmap is
				// then encoded a second time into memory for the returned bytes, and any failure
				// is logged and null is returned.
				bm.compress(Bitmap.CompressFormat.PNG, 90, out);
				out.close();
			}
			ByteArrayOutputStream bmByteStream = new ByteArrayOutputStream();
			bm.compress(Bitmap.CompressFormat.PNG, 100, bmByteStream);
			bmBytes = bmByteStream.toByteArray();

		} catch (Exception e) {
			A.e("Compressor-0", e);
		}
		return bmBytes;
	}
	
	public static void writeBytesToBmp(byte bytes[][], String filePath) {

		int bCols = bytes.length;// 行
		int wCols = bytes[0].length;// 列

		Bitmap bm = Bitmap.createBitmap(bytes[0].length, bytes.length, Bitmap.Config.ARGB_8888);
		int w = bm.getWidth();   
		int h = bm.getHeight();   
		int[] pixels = new int[w * h];    
		// 获取坐标点  
		for(int y=0;y < bCols;y++){
			for(int x=0;x < wCols;x++){
				int pos = y* w + x;
				if(bytes[y][x] != 0){
	                //设置颜色为黑色  
	                pixels[pos] = 0xff000000;  
	            }else{  
	                //设置颜色为白色  
	                int alpha = ((pixels[pos] >> 24) & 0x000000ff) | 0xff;  
	                int r = ((pixels[pos] >> 16) & 0x000000ff) | 0xff;  
	                int g = ((pixels[pos] >> 8) & 0x000000ff) | 0xff;  
	                int b = ((pixels[pos] >> 0) & 0x000000ff) | 0xff;  
	                pixels[pos] = (alpha << 24) | (r << 16) | (g <<8) | (b);  
	            }
			}
		}
		bm.setPixels(pixels, 0, w, 0, 0, w, h);  
		try {
			PicTools.saveBmp(bm, filePath);
		} catch (Exception e) {
			A.e("Compressor-0", e);
		}

	}
	
	/**
	 * 
	 * @param bitmap
	 * @return 压缩后的点阵
	 */
	public static byte[][] img2Byte(Bitmap bitmap) {
		
		int iCols = bitmap.getWidth();// 列
		int iRows = bitmap.getHeight();// 行

		byte[][] binPh = new byte[iRows][iCols];
		// maxCol and maxRow start at the far edge and fall to the smallest inked column and row,
		// while minCol and minRow start at 0 and rise to the largest.
		int maxCol = iCols;//有效点的最小列
		int maxRow = iRows;//有效点的最小行
		int minCol = 0;//有效点的最大列
		int minRow = 0;//有效点的最大行
		for (int i = 0; i < iRows; i++) {
			for (int j = 0; j < iCols; j++) {
				int color = bitmap.getPixel(j, i);
				// Only opaque white (-1) and fully transparent black (0) count as background, and
				// every other colour is ink.
				if (color != -1 && color != 0) {
					binPh[i][j] = 1;
					if (maxCol > j) {
						maxCol = j;
					} 
					if (maxRow > i) {
						maxRow = i;
					}
					if (minCol < j) {
						minCol = j;
					}
					if (minRow < i) {
						minRow = i;
					}
				}
			}
		}
		
		// If no pixel is inked, maxRow stays at iRows and minRow stays at 0, so the uncropped
		// matrix is rescaled instead.
		if (minRow < maxRow) {
			return sizeCompress(binPh);
		}
		// Bounding-box size, e.g. ink only at row 2 col 3 and at row 5 col 7 gives 4 rows by 5
		// columns.
		byte[][] comBinPh = new byte[minRow - maxRow + 1][minCol - maxCol + 1];
		for (int i = 0; i < iRows; i++) {
			for (int j = 0; j < iCols; j++) {
				if (i >= maxRow && j >= maxCol && i <= minRow && j <= minCol) {
					comBinPh[i - maxRow][j - maxCol] = binPh[i][j];
				}
			}
		}
		return sizeCompress(comBinPh);
	}

	/**
	 * 矩阵压缩到指定大小
	 * 
	 * @param binPh
	 */
	public static byte[][] sizeCompress(byte[][] binPh) {
		int oRows = binPh.length;
		int oCols = binPh[0].length;

		// For example, 200 x 256 = 51200 cells gives m = sqrt(12800 / 51200) = 0.5, so the result
		// is 100 x 128. A 40 x 80 matrix gives m = 2 and is enlarged, leaving its dots on even
		// indices only.
		double m = getNearestMulti(oRows, oCols, MAX_PIX);
		int nRows = (int) (oRows * m);
		int nCols = (int) (oCols * m);
		// One spare row and column are allocated, but the bounds check below never writes them, so
		// the last row and column are always zero.
		byte compressed[][] = new byte[nRows + 1][nCols + 1];

		for (int i = 0; i < oRows; i++) {
			for (int j = 0; j < oCols; j++) {
				// Only cells equal to 1 are carried over, and several source cells may land on the
				// same target cell.
				if (binPh[i][j] == 1) {
					int comx = (int) (i * m);
					int comy = (int) (j * m);
					if (comx < nRows && comy < nCols) {
						compressed[comx][comy] = 1;
					}
				}
			}
		}
		return compressed;
	}

	/**
	 * 获取最近适合maxpix的压缩倍数
	 * 
	 * @param rows
	 * @param cols
	 * @return
	 */
	public static double getNearestMulti(int rows, int cols, int maxpix) {
		// Takes the square root because scaling both sides by m scales the cell count by m
		// squared.
		return Math.sqrt((maxpix + 0.0) / (rows * cols));
	}
	
}
