/*
 * Wraps a double field id for use as a map key, with equality by exact double comparison.
 */
package com.rennemex.merchantedition.kdbib.mobile.iso8583.utils;

import java.io.Serializable;

/**8583标准域ID类型*/
public class FieldId implements Serializable {

	private static final long serialVersionUID = -8526479513033880453L;
	double id ;
	
	public FieldId(double id){
		this.id=id;
	}
	
	@Override
	public String toString(){
		return Double.toString(id);
	}
	
	@Override
	public int hashCode() {
		// Truncation gives 57.1 and 57.2 the same hash, 57, but equals still tells them apart.
		return (int) id;
	}

	@Override
	public boolean equals(Object obj) {
		if(obj==null)
			return false;
		if(obj instanceof FieldId){
			return (this.id == ((FieldId)obj).id);
		}
		return false;
	}

}
