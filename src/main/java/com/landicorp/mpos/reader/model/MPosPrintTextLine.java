/*
 * Builds a text print line after checking its page range and the size of its encoded text.
 */
package com.landicorp.mpos.reader.model;

import com.landicorp.mpos.reader.BasicReader;

import java.io.UnsupportedEncodingException;

public class MPosPrintTextLine extends MPosPrintLine {

	private static final long serialVersionUID = 1L;

	public MPosPrintTextLine(AlignPosition alignPos,Font font,byte page, String content) {
		super();
		if(page <0 || page>4)
			throw new IllegalArgumentException("Wrong Page, Page Scope : 0 ~ 4");
		// A null string prints as an empty line rather than failing.
		if(content == null)
			content = "";
		super.type = DataType.TEXT;
		super.alignPos = alignPos;
		super.font = font;
		super.page = page; 
		try {
			super.content = content.getBytes(BasicReader.getCharset());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// The limit applies to encoded bytes, so it depends on the charset BasicReader.getCharset
		// returns.
		if(super.content.length>1000)
			throw new IllegalArgumentException("Content too long! Length Scope: 0 ~ 1000");
	}

	
	
}
