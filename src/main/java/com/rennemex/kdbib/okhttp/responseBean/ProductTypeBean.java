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
		// A null object, or a null or empty productType, is tolerated and yields an empty
		// product type.
		if (object != null && !TextUtils.isEmpty(object.productType)) {
			mProductType = object.productType;
		}
		return super.toString() + mProductType;
	}

}
