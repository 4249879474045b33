/*
 * Declares an empty class with no fields or methods in this package.
 */
package com.rennemex.merchantedition.kdbib.mobile.qpos;

public class QposCaller {

}
