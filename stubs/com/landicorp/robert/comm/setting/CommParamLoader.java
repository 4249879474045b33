// Stand-in for the reader SDK's communication parameter loader ("audio" parameters): reads the
// parameter file from the file system or the class path; null when there is none.
package com.landicorp.robert.comm.setting;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;

public class CommParamLoader<T> {
	private final String kind;

	public CommParamLoader(String kind) {
		this.kind = kind;
	}

	public T LoadFromFileSystem(String path) {
		try {
			return load(new FileInputStream(path));
		} catch (Exception e) {
			return null;
		}
	}

	public T LoadFromResource(String path) {
		return load(CommParamLoader.class.getClassLoader().getResourceAsStream(path));
	}

	@SuppressWarnings("unchecked")
	private T load(InputStream in) {
		if (in == null || !"audio".equals(kind)) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			in.close();
			return (T) new AudioCommParam(out.toString("UTF-8"));
		} catch (Exception e) {
			return null;
		}
	}
}
