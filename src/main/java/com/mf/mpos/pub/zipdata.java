/*
 * Builds a zip archive from a file or directory tree. The public zip validates its arguments,
 * prepares the output directory and stream, then hands off to the private recursive zip, which
 * writes one entry per regular file. Entry names are made relative to a base path, which the
 * public method sets to the source's parent when the source is a single file.
 */
package com.mf.mpos.pub;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class zipdata {

	private static void zip(String zipDirectoryPath, File inputFile, ZipOutputStream zipOutputStream) throws Exception {
		if (inputFile == null)
		{
			return;
		}
		if (inputFile.isFile()) { // 判断时候是文件
			byte[] b = new byte[1024];
			// 文件的完整路径
			String totalfilepath = inputFile.getAbsolutePath();
			// 如果输入的文件路径中包含zipDirectoryPath
			int index = totalfilepath.indexOf(zipDirectoryPath);
			// 条目名只保留相对于zipDirectoryPath的部分
			if (index != -1) {
				// Example: base "/data/in" and file "/data/in/a/b.txt" give index 0, then
				// substring(9) yields entry "a/b.txt"; with base "/data/in/" the separator is
				// already counted, giving the same name.
				if (zipDirectoryPath.endsWith(File.separator)) {
					totalfilepath = totalfilepath.substring(index + zipDirectoryPath.length());
				} else {
					totalfilepath = totalfilepath
							.substring(index + zipDirectoryPath.length() + File.separator.length());
				}
			}

			zipOutputStream.putNextEntry(new ZipEntry(totalfilepath));
			// 文件输入流
			FileInputStream fileInputStream = new FileInputStream(inputFile);
			BufferedInputStream buffeInputStream = new BufferedInputStream(fileInputStream);
			int curLen = 0;
			while ((curLen = buffeInputStream.read(b, 0, 1024)) != -1) {
				zipOutputStream.write(b, 0, curLen);
			}
			buffeInputStream.close();
			zipOutputStream.closeEntry();
		} else {
			// 递归添加目录中的文件
			File[] fileList = inputFile.listFiles();
			// Directories get no entry of their own; only the files inside them are added,
			// recursing to any depth.
			for (int i = 0; i < fileList.length; i++) {
				fileList[i].getAbsolutePath().indexOf(inputFile.getAbsolutePath());
				zip(zipDirectoryPath, fileList[i], zipOutputStream);
			}
		}
	}

	static boolean isEmpty(String postString) {
		return null == postString || postString.length() == 0;
	}

	public static void zip(String srcPath, String zipPath, String zipFileName) throws Exception {
		if (isEmpty(srcPath) || isEmpty(zipPath) || isEmpty(zipFileName)) {
			throw new Exception("PARAMETER_IS_NULL");
		}

		ZipOutputStream zipOutputStream = null;
		try {
			File srcFile = new File(srcPath);
			//保证zipPath不是srcPath的子目录
			if (srcFile.isDirectory() && zipPath.indexOf(srcPath) != -1) {
				throw new Exception("zipPath must not be the child directory of srcPath.");
			}

			//判断压缩路径是否存在，不存在则创建
			File zipDir = new File(zipPath);
			if (!zipDir.exists() || !zipDir.isDirectory()) {
				zipDir.mkdirs();
			}
			String zipFilePath = zipPath + File.separator + zipFileName;
			File zipFile = new File(zipFilePath);
			if (zipFile.exists()) {
				SecurityManager securityManager = new SecurityManager();
				securityManager.checkDelete(zipFilePath);
				zipFile.delete();
			}
			CheckedOutputStream checkedOutputStream = new CheckedOutputStream(new FileOutputStream(zipFile), new CRC32());
			zipOutputStream = new ZipOutputStream(checkedOutputStream);

			// For a single file such as "/data/in/x.log", the base is trimmed to "/data/in" so the
			// entry is named "x.log".
			if (srcFile.isFile()) {
				int index = srcPath.lastIndexOf(File.separator); // srcPath 是完整路径
				if (index != -1) {
					//index截取一下
					srcPath = srcPath.substring(0, index);
				}
			}

			zip(srcPath, srcFile, zipOutputStream);

			zipOutputStream.flush();
		} finally {
			if (zipOutputStream != null) {
				try {
					zipOutputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
