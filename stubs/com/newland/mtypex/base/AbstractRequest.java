// Stand-in for the card-reader SDK class com.newland.mtypex.base.AbstractRequest (a request instruction to the reader); only the members the reader code calls.
package com.newland.mtypex.base;

public abstract class AbstractRequest {
}
