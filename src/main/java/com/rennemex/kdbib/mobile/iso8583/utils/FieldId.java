/*
 * Wraps a numeric field identifier held as a double. Equality compares the exact double, while the
 * hash truncates it to an int, so 60.1 and 60.2 share a hash but stay unequal.
 */
package com.rennemex.kdbib.mobile.iso8583.utils;

import java.io.Serializable;

public class FieldId implements Serializable {

	private static final long serialVersionUID = -8526479513033880453L;
	double id;

	public FieldId(double id) {
		this.id = id;
	}

	@Override
	public String toString() {
		return Double.toString(id);
	}

	@Override
	public int hashCode() {
		return (int) id;
	}

	@Override
	public boolean equals(Object _obj) {
		if (_obj == null) {
			return false;
		}

		if (_obj instanceof FieldId) {
			FieldId _fieldId = (FieldId) _obj;
			if (id == _fieldId.id) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
}
