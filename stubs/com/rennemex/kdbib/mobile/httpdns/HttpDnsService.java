package com.rennemex.kdbib.mobile.httpdns;

/**
 * Stand-in for the HTTP DNS service (a server that can't be had), held as AppContext.httpdns.
 * getIpByHostAsync gives the address it has already resolved for a host, or null while it has
 * none; this stand-in resolves nothing, so its callers (LefuHttpDNS, HttpDnsNetworkStateReceiver)
 * use the system DNS.
 */
public class HttpDnsService {

	public String getIpByHostAsync(String host) {
		return null;
	}
}
