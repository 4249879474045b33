/*
 * Declares no constants or members; the class body is empty.
 */
package com.zaldalia.p27.lib.lefu;

public class IConstants {
}
