package com.rennemex.kdbib.okhttp.responseBean;

import android.text.TextUtils;

public class ProductTypeBean extends BaseResponseBean {

	public Obj object;

	public class Obj {

		public String productType;

	}

	@Override
	public String toString() {
		String mProductType = "";
		// Throws a NullPointerException if object is null; only a null or empty productType is
		// tolerated.
		if (!TextUtils.isEmpty(object.productType)) {
			mProductType = object.productType;
		}
		return super.toString() + mProductType;
	}

}
